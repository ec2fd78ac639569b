package com.valvizo.printing;

import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.snmp.SnmpData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the print queues up to date with what their agents report, and answers who may release
 * their jobs.
 */
public class PrintQueueManager
{
  private static final Logger log = LoggerFactory.getLogger(PrintQueueManager.class);

  /**
   * Stores the driver names the agent reported, each on the print server's queue of the printer
   * name. Printers without a queue are skipped.
   */
  public void updatePrintQueueDriverNames(int printServerKey, Map<String, String> printerNameToDriverNameMap) throws DataAccessException
  {
    // A null map means the agent reported nothing, so nothing is stored.
    if (printerNameToDriverNameMap == null)
      return;

    PrintQueueDataBean printQueueData = new PrintQueueDataBean();
    for (Map.Entry<String, String> printerDriver : printerNameToDriverNameMap.entrySet())
    {
      // A result of 0 is taken as no queue for that printer name. It is only logged at debug
      // level, and the loop goes on with the next printer.
      if (printQueueData.updateDriverName(printServerKey, printerDriver.getKey(), printerDriver.getValue()) == 0 && log.isDebugEnabled())
        log.debug("No queue on print server " + printServerKey + " for printer " + printerDriver.getKey());
    }
  }

  /**
   * Stores the last status the agent reported for each queue (as its text) and logs each queue
   * whose status changed.
   */
  public void updateLastStatiiAndNotify(int printServerKey, Map<Integer, Object> queueNoToLastStatusMap) throws DataAccessException
  {
    if (queueNoToLastStatusMap == null)
      return;

    PrintQueueDataBean printQueueData = new PrintQueueDataBean();
    for (Map.Entry<Integer, Object> queueStatus : queueNoToLastStatusMap.entrySet())
    {
      // A null status stays null instead of becoming the text "null".
      String lastStatus = queueStatus.getValue() == null ? null : queueStatus.getValue().toString();
      // Only queues for which updateLastStatus answers true are logged.
      if (printQueueData.updateLastStatus(printServerKey, queueStatus.getKey(), lastStatus))
        log.info("Queue q" + queueStatus.getKey() + " of print server " + printServerKey + " reports: " + lastStatus);
    }
  }

  /**
   * The SNMP address of the printer of each queue of the print server that has one, by queue no.
   */
  public Map<Integer, SnmpData> getQueueSnmpDataForServer(int printServerKey) throws DataAccessException
  {
    return new PrintQueueDataBean().getQueueSnmpData(printServerKey);
  }

  /**
   * Whether the token's user may release jobs of the queue: any valid token may, on any queue
   * that exists.
   */
  public boolean hasReleasePermission(int printServerKey, int queueNo, ValviZoUserToken token) throws DataAccessException
  {
    if (token == null || !token.isValidToken())
      return false;
    // A valid token on its own is enough; the only further check is that the queue exists.
    return new PrintQueueDataBean().getPrintQueue(printServerKey, queueNo) != null;
  }
}
