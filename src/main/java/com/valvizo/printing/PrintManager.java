package com.valvizo.printing;

import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.exception.AppException;
import com.valvizo.extended.PageCountersData;
import com.valvizo.extended.ServerQueue;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.QueueType;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases print jobs to be printed. A released job is marked REDIRECT to the queue it is to
 * print on (its own, or for a load balancer queue the least busy attached one) with its original
 * queue kept, and the agent of its print server, which polls its jobs, prints it there.
 */
public class PrintManager
{
  private static final Logger log = LoggerFactory.getLogger(PrintManager.class);
  private static final PrintManager instance = new PrintManager();

  private PrintManager()
  {
  }

  public static PrintManager getInstance()
  {
    return instance;
  }

  /**
   * Releases the job of the key again, as its agent asks for a job it still holds on a queue that
   * is no real printer. A job no longer on its queue, or a failure, is only logged.
   */
  public void releaseLoadBalancePrintJob(int printJobKey, int accountKey)
  {
    try
    {
      PrintJob printJob = new PrintJobDataBean().getCurrentPrintJob(printJobKey);
      // A null job means it has already left its queue, so there is nothing to release.
      if (printJob == null)
      {
        log.info("Print job " + printJobKey + " to release is no longer on its queue");
        return;
      }
      List<PrintJob> printJobs = new ArrayList<>();
      printJobs.add(printJob);
      release(printJobs, accountKey);
    }
    catch (AppException e)
    {
      log.error("Could not release print job " + printJobKey, e);
    }
  }

  /**
   * Releases the jobs, for the account given (none when null), on a thread of its own: a caller
   * that has just stored the jobs in its unit of work holds their rows until it ends, and the
   * release writes them once it has. A failure is logged.
   */
  public void releaseJobs(final List<PrintJob> printJobs, final Integer releasedByAccountKey)
  {
    Thread releaser = new Thread(() ->
    {
      try
      {
        release(printJobs, releasedByAccountKey);
      }
      catch (AppException e)
      {
        log.error("Could not release " + printJobs.size() + " print jobs", e);
      }
    }, "PrintJobRelease");
    // As a daemon thread it does not keep the JVM alive, so a release still running at shutdown
    // may not complete.
    releaser.setDaemon(true);
    releaser.start();
  }

  /**
   * Jobs whose queue is gone, or whose load balancer has no queue to print on (or only one on
   * another print server), are left waiting. The queues' statuses are credited with the pages
   * released.
   */
  private void release(List<PrintJob> printJobs, Integer releasedByAccountKey) throws AppException
  {
    List<PrintJob> releasedJobs = new ArrayList<>();
    PrintJobDataBean printJobData = new PrintJobDataBean();
    PrintQueueDataBean printQueueData = new PrintQueueDataBean();

    for (PrintJob printJob : printJobs)
    {
      PrintQueue printQueue = printQueueData.getPrintQueue(printJob.getPrintServerKey(), printJob.getQueueNo());
      if (printQueue == null)
      {
        log.warn("No queue q" + printJob.getQueueNo() + " to release job " + printJob.getKey() + " on");
        continue;
      }

      // Defaults to the job's own queue; only a load balancer queue changes it.
      int targetQueueNo = printJob.getQueueNo();
      if (QueueType.LoadBalancer.equals(printQueue.getQueueType()))
      {
        ServerQueue leastBusy = LoadBalanceManager.getInstance().loadBalance(printJob.getPrintServerKey(), printJob.getQueueNo(),
            PageCountersData.generateFromProtocol(printJob.getProtocol()), printJob.getTotalPages(), printJob.getQRuleData());
        // Only queues on the job's own print server are used, as that server's agent is the one
        // that prints the job; otherwise the job stays waiting.
        if (leastBusy == null || leastBusy.getPrintServerKey() != printJob.getPrintServerKey())
        {
          log.warn("Load balancer q" + printJob.getQueueNo() + " has no queue of its print server for job " + printJob.getKey());
          continue;
        }
        targetQueueNo = leastBusy.getQueueNo();
      }

      // Only set when still 0, so a job released again keeps the queue it first waited on rather
      // than the queue it was last redirected to.
      if (printJob.getOriginalQueueNo() == 0)
        printJob.setOriginalQueueNo(printJob.getQueueNo());
      printJob.setQueueNo(targetQueueNo);
      printJob.setDequeAction(DequeueActionType.REDIRECT);
      // The persisted job returned by the data bean is what gets reported, not the instance passed
      // in.
      releasedJobs.add(printJobData.persist(printJob));
      log.info("Released job " + printJob.getKey() + " to q" + targetQueueNo + " for account " + releasedByAccountKey);
    }

    // Nothing is notified when every job was skipped or the list was empty.
    if (releasedJobs.size() > 0)
      PrintJobManager.getInstance().notifyPrintJobsRelease(releasedJobs);
  }
}
