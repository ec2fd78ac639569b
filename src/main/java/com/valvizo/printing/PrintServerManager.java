package com.valvizo.printing;

import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.value.PrintServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the print servers up to date with what their agents report.
 */
public class PrintServerManager
{
  private static final Logger log = LoggerFactory.getLogger(PrintServerManager.class);

  /**
   * Stores the spooler, OS and Java that the agent of the named print server reported.
   * @return The print server, or null when no print server has the name (its agent is then not
   *         registered)
   */
  public PrintServer updatePrintServerByName(String printServerName, PrintSpoolerType spoolerType, String osName,
                                             String osVersion, String javaVersion) throws DataAccessException
  {
    // The lookup and the update share one work unit of their own, so they commit or roll back
    // together.
    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();
      PrintServerDataBean printServerData = new PrintServerDataBean(sqlWorkUnit);
      PrintServer printServer = printServerData.getPrintServerByName(printServerName);
      if (printServer == null)
      {
        log.warn("An agent registered for print server " + printServerName + ", which is not known");
        // The work unit still ends in finally, with nothing changed.
        return null;
      }
      printServerData.updateAgentInfo(printServer.getKey(), spoolerType, osName, osVersion, javaVersion);
      log.info("Agent of print server " + printServerName + " registered: " + spoolerType + " spooler on " +
               osName + ' ' + osVersion + ", Java " + javaVersion);
      return printServer;
    }
    catch (DataAccessException e)
    {
      // Marks the unit to roll back when it ends in finally, so a failed update is not committed;
      // the exception still reaches the caller.
      sqlWorkUnit.rollbackOnEnd();
      throw e;
    }
    finally
    {
      // Runs on every path: stored, unknown name and failure.
      sqlWorkUnit.end();
    }
  }
}
