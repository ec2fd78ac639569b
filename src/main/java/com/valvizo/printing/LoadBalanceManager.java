package com.valvizo.printing;

import com.valvizo.cache.CacheManager;
import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.PageCountersData;
import com.valvizo.extended.ServerQueue;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.QueueType;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses, for a job on a load balancer queue, the attached queue that would finish printing it
 * first, by how busy each queue's cached status says it is.
 */
public class LoadBalanceManager
{
  private static final Logger log = LoggerFactory.getLogger(LoadBalanceManager.class);
  private static final LoadBalanceManager instance = new LoadBalanceManager();

  private LoadBalanceManager()
  {
  }

  public static LoadBalanceManager getInstance()
  {
    return instance;
  }

  /**
   * The attached queue of the load balancer queue that would be done soonest with pageCount more
   * pages at its pages per minute. Attached queues that are missing, log-only or load balancers
   * themselves are passed over; of equally busy queues the first attached wins. The job's page
   * counters and queue rules do not narrow the choice.
   * @return The chosen queue, or null when the queue is no load balancer or has no queue to use
   */
  public ServerQueue loadBalance(int printServerKey, int queueNo, PageCountersData pageCounters, int pageCount,
                                 ListStringData qRuleData) throws DataAccessException
  {
    // One new work unit covers the balancer, candidate and server reads, and it is ended even when
    // a lookup throws.
    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();
      PrintQueueDataBean printQueueData = new PrintQueueDataBean(sqlWorkUnit);
      PrintQueue balancer = printQueueData.getPrintQueue(printServerKey, queueNo);
      if (balancer == null || !QueueType.LoadBalancer.equals(balancer.getQueueType()))
        return null;

      PrintQueue leastBusy = null;
      // Starts at Long.MAX_VALUE so that the first usable queue always wins the first comparison.
      long leastBusyDone = Long.MAX_VALUE;
      long now = System.currentTimeMillis();
      for (String attached : balancer.getAttachedPrinters())
      {
        // An entry names a queue as "server-queue" or "server:queue", so "3-12" and "3:12" both
        // mean server 3, queue 12. Entries such as "3-12-1" or "a:12" do not split into two
        // numbers and are passed over.
        String[] queueKey = attached.split("[-:]");
        PrintQueue candidate = null;
        if (queueKey.length == 2 && queueKey[0].matches("\\d+") && queueKey[1].matches("\\d+"))
          candidate = printQueueData.getPrintQueue(Integer.parseInt(queueKey[0]), Integer.parseInt(queueKey[1]));
        if (candidate == null || PrintQueueState.LOG_ONLY.equals(candidate.getPrintQueueState()) ||
            QueueType.LoadBalancer.equals(candidate.getQueueType()))
        {
          log.debug("Load balancer q" + queueNo + " passes over attached queue " + attached);
          continue;
        }

        long busyUntil = CacheManager.getPrintQueueStatusCache()
            .getPrintQueueStatus(candidate.getPrintServerKey(), candidate.getQueueNo()).getBusyUntil();
        // A busyUntil in the past counts as now, so a queue that has been idle longer gains no
        // advantage over another idle queue.
        long done = Math.max(busyUntil, now);
        // 10 pages at 20 pages per minute add 10 * 60000 / 20 = 30000 ms. A queue with no positive
        // rate adds nothing and looks free once it is idle.
        if (candidate.getPagePerMinute() > 0)
          done += pageCount * 60000L / candidate.getPagePerMinute();
        // A strict comparison, so on a tie the queue attached earlier stays chosen.
        if (done < leastBusyDone)
        {
          leastBusy = candidate;
          leastBusyDone = done;
        }
      }

      if (leastBusy == null)
        return null;
      // The server is read by the chosen queue's own key, which can differ from the balancer's
      // server.
      PrintServer printServer = new PrintServerDataBean(sqlWorkUnit).getPrintServer(leastBusy.getPrintServerKey());
      return ServerQueue.createFromPrintQueue(printServer, leastBusy);
    }
    finally
    {
      sqlWorkUnit.end();
    }
  }
}
