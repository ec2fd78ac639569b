/*
 * Prices newly submitted print jobs, saves them, queues a notification message for each and wakes
 * any pay stations waiting on their queues. It also reads current, dequeued and archived jobs,
 * dequeues and archives jobs, and marks archive entries for requeue or purge. The main path runs
 * processNewPrintJobs, then addJobsAndNotify, then signalPayStationsForJobs. That last step
 * signals one Event per pay station, while waitOnJobsForPayStation blocks on the same Event. The
 * Events live in a map held by the single shared instance and are only read or changed under that
 * map's lock. When a LibData URL is configured, addJobsAndNotify asks that service for the current
 * user of the submitting machine and overrides the job's user and machine name with the answer.
 */
package com.valvizo.printing;

import com.valvizo.cache.CacheManager;
import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.DequeuedJobDataBean;
import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.databean.JobArchiveDataBean;
import com.valvizo.databean.PayPointDataBean;
import com.valvizo.databean.PayStationQueuesDataBean;
import com.valvizo.databean.PriceSheetDataBean;
import com.valvizo.databean.PriceSheetEntryDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.exception.AppException;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.extended.IPNameData;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.PageCountersData;
import com.valvizo.extended.Price;
import com.valvizo.extended.PrintJobExtended;
import com.valvizo.extended.PrintQueueStatus;
import com.valvizo.extended.ServerQueue;
import com.valvizo.messagequeue.MessageQueueManager;
import com.valvizo.messagequeue.PrintJobNotificationMessage;
import com.valvizo.pricing.PriceSheetManager;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;
import com.valvizo.threading.Event;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.JobArchiveType;
import com.valvizo.types.MessageIdentifierType;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.QueueType;
import com.valvizo.types.SystemStatType;
import com.valvizo.user.ValviZoUserManager;
import com.valvizo.util.QueueKeyUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ValviZoUser;
import com.valvizo.value.JobArchive;
import com.valvizo.value.LibDataResponse;
import com.valvizo.value.NameSelection;
import com.valvizo.value.PayPoint;
import com.valvizo.value.PayStationQueue;
import com.valvizo.value.PriceSheet;
import com.valvizo.value.PriceSheetEntry;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reached only through getInstance, since the constructor is private, so every caller shares the
 * same pay station event map.
 */
public class PrintJobManager
{
  private static final Logger log = LoggerFactory.getLogger(PrintJobManager.class);
  /**
   * Created eagerly when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final PrintJobManager instance = new PrintJobManager();
  /**
   * Maps a pay station account key to the Event that signalPayStationsForJobs signals and
   * waitOnJobsForPayStation waits on. Entries are added by both methods and never removed. All
   * access is synchronized on the map itself.
   */
  private Map<Integer, Event> paystationKeyEventMap;
  
  private PrintJobManager()
  {
    paystationKeyEventMap = new HashMap<>();
  }
  
  public static PrintJobManager getInstance()
  {
    return instance;
  }
  
  /**
   * Gathers the print job keys of the archive entries for one server and queue since the given
   * time, then loads the matching dequeued job rows. The keys are read in batches of at most 1000
   * per query, and the results are concatenated in batch order.
   */
  public List<PrintJobExtended> getArchivedPrintJobsExtended(int printServerKey, int printQueueNo, Calendar archivedSince, DequeueActionType dequeueAction) throws DataAccessException, IOException
  {
    String printServerName = CacheManager.getPrintServerCache().getPrintServerName(printServerKey);

    ListStringData archivedJobKeysFromDiskData = new ListStringData();
    try
    {
      // A null or empty result leaves the key list empty, which makes getQueueArchiveFileList
      // return an empty list without a query.
      List<JobArchive> allArchiveJobs = new JobArchiveDataBean().getAllJobArchives(printServerKey,printQueueNo,archivedSince);
      if (allArchiveJobs != null && allArchiveJobs.size() > 0)
      {
        for (JobArchive jobArchive : allArchiveJobs)
          archivedJobKeysFromDiskData.add(jobArchive.getPrintjobkey());
      }
    }
    catch (Exception ex)
    {
      // Any failure while reading archive entries is logged with its cause and rethrown as a
      // DataAccessException that carries only the message. No partial key list is used.
      String errorMsg = "Failed to retrieve print job information from print server " + printServerName + ". " +
                          "Make sure Agent is online and check firewall settings. " + ex.getMessage();
      log.error(errorMsg, ex);

      archivedJobKeysFromDiskData = new ListStringData();
      throw new DataAccessException(errorMsg);
    }

    // Only the multi-batch branch uses this presized list. With 1000 keys or fewer it is replaced
    // by the single query's result.
    List<PrintJobExtended> finalArchivedJobsFromDatabase = new ArrayList<>(archivedJobKeysFromDiskData.getEntryCount());

    // now get the data from the PrintJob table using the keys retrieved, in partitions of 1000 keys
    if (archivedJobKeysFromDiskData.getEntryCount() <= 1000)
    {
      finalArchivedJobsFromDatabase = getQueueArchiveFileList(printServerKey, archivedJobKeysFromDiskData, dequeueAction);
    }
    else
    {
      // With, for example, 2500 keys, each partition returned here is queried separately and its
      // rows are appended, so one large IN-style lookup is never issued.
      List<ListStringData> archivedJobKeysFromDiskList = archivedJobKeysFromDiskData.getPartitionedInstances(1000);
      for (ListStringData archivedJobKeysFromDisk : archivedJobKeysFromDiskList)
      {
        List<PrintJobExtended> nextPrintJobList = getQueueArchiveFileList(printServerKey, archivedJobKeysFromDisk, dequeueAction);
        finalArchivedJobsFromDatabase.addAll(nextPrintJobList);
      }

      archivedJobKeysFromDiskList.clear();
    }

    return finalArchivedJobsFromDatabase;
  }

  /**
   * Returns an empty list without opening a work unit when there are no keys. Otherwise it runs
   * one query in a new work unit, which is ended in finally even when the query throws. A null
   * action is passed through as given, as requeuePrintJobs does.
   */
  private List<PrintJobExtended> getQueueArchiveFileList(int printServerKey, ListStringData archivedJobKeys, DequeueActionType dequeAction) throws DataAccessException
  {
    List<PrintJobExtended> archivedPrintJobs = new ArrayList<>();

    if (archivedJobKeys.hasAnyData())
    {
      SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
      try
      {
        sqlWorkUnit.begin();
        DequeuedJobDataBean dequedJobData = new DequeuedJobDataBean(sqlWorkUnit);
        archivedPrintJobs.addAll(dequedJobData.getDequeuedPrintJobsExtended(printServerKey, archivedJobKeys, dequeAction));
      }
      finally
      {
        sqlWorkUnit.end();
      }
    }

    return archivedPrintJobs;
  }

  /**
   * For each job it looks up the queue, sets the total cost from the queue's price sheet and picks
   * a dequeue action. It then hands the whole list to addJobsAndNotify and signals pay stations
   * only for the jobs actually added. One PriceSheetManager is reused for every job in the list.
   */
  public List<PrintJob> processNewPrintJobs(List<PrintJob> printJobs) throws DataAccessException
  {
    if (log.isDebugEnabled()) log.debug("In processNewPrintJobs. Pricing " + printJobs.size() + " new print jobs");

    PrintQueue printQueue;
    // Reassigned in both pricing branches before it is read, so a previous job's cost is never
    // applied to a later job of a priced queue.
    Price totalcost = new Price();
    PriceSheetManager priceSheetManager = new PriceSheetManager();

    for (PrintJob printJob : printJobs)
    {
      // A missing queue is only logged, and the job is passed on unpriced.
      printQueue = new PrintQueueDataBean().getPrintQueue(printJob.getPrintServerKey(), printJob.getQueueNo());
      if (printQueue == null) log.info("No print queue found for job #" + printJob.getJobNo() +
              " on print server with key " + printJob.getPrintServerKey());

      // Defaulting null to None keeps the equals calls here and in addJobsAndNotify from throwing
      // on jobs that arrive without an action.
      if (printJob.getDequeAction() == null)
        printJob.setDequeAction(DequeueActionType.None);

      // Only jobs with a known queue and no action yet are priced and classified. A job that
      // arrives with an action keeps that action and its existing cost.
      if (printQueue != null && printJob.getDequeAction().equals(DequeueActionType.None))
      {
        //Compute Totalcost for this Printjob as Single Unit------------------------------
        if (printQueue.getPriceSheetID() != null)
        {
          totalcost = priceSheetManager.computeTotalCost(printQueue.getPriceSheetID(), printJob);
          printJob.setTotalCost(totalcost);
          if (printJob.isColor())
          {
            // Color pages are scaled by copies; for example, 3 color pages with 2 copies are
            // stored as 6. Non-color jobs always store 0 color pages.
            int totalColorPages = printJob.getColorPages() * printJob.getCopies();
            printJob.setColorPages(totalColorPages);
          }
          else
            printJob.setColorPages(0);
        }
        else
        {
          // Without a price sheet the job costs zero.
          totalcost = new Price();
          printJob.setTotalCost(totalcost);
          if (log.isDebugEnabled()) log.debug("No price sheet for queue " + printQueue.getQueueName() +
                  " - setting price to " + totalcost + " for job " + printJob.getJobNo() +
                  " owned by " + printJob.getUserName());
        }

      // A job whose rule data holds the queue's auto-delete rule key is discarded only when the
      // queue does not show auto-discarded jobs. Otherwise it keeps None. The continue skips the
      // log-only and free-skip handling below.
      if (printJob.getQRuleData().has(printQueue.getAutoDeleteQRuleKey()))
        {
          if (!printQueue.isShowAutoDiscarded())
            printJob.setDequeAction(DequeueActionType.Discard);

          if (printQueue.getAutoDeleteQRuleKey() != null)
            printJob.setDequeByRule(printQueue.getAutoDeleteQRuleKey());
         continue;
        }

        Price totalCostPrice = new Price(totalcost);
        // Log-only queues always print right away, and free-skip queues print right away only when
        // the job costs exactly zero. Every other priced job stays at None and waits for a pay
        // station.
        if (printQueue.getPrintQueueState().equals(PrintQueueState.LOG_ONLY))
          printJob.setDequeAction(DequeueActionType.Print);
        else if (printQueue.isFreeSkipStation())
        {
          if (totalCostPrice.equals(Price.Zero))
            printJob.setDequeAction(DequeueActionType.Print);
        }
       }
    }

    if (log.isDebugEnabled()) log.debug("Committing and notifying users of " + printJobs.size() + " new print jobs");
    // The returned list can be shorter than the input, because a job whose save fails is logged
    // and left out.
    List<PrintJob> addedJobs = addJobsAndNotify(printJobs);

    // Pay stations are woken only when at least one job was saved, so an empty batch never wakes a
    // waiting station.
    if (addedJobs.size() > 0)
    {
      if (log.isDebugEnabled()) log.debug("Notifying Paystations of " + printJobs.size() + " new print jobs");
      signalPayStationsForJobs(addedJobs);
    }

    return addedJobs;
  }

  /**
   *  Apply any discounts to PrinterOn jobs.  The discount multiplier is looked up by the ValviZo user name
   *  of the job, or by the card number matching the job's user name, and otherwise by the card prefix
   *  rules of the price sheet.
   *  @param printJob                                   The print job
   *  @param priceSheetID                               The price sheet id
   *  @param printQueueNo                               The print queue number
   *  @param printQueueName                             The print queue name.  Used for logging in case of any exceptions
   *  @param totalcost                                  The calculated cost of the job so far
   *  @return The print job with its total cost set
   */
  private PrintJob applyDiscount(PrintJob printJob, int priceSheetID, int printQueueNo, String printQueueName, Price totalcost)
  {
    // "1" means no discount. Each lookup below replaces it only while it is still empty or "1", so
    // the first lookup that finds a real multiplier wins.
    String multiplier = "1";


    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      // check to see if we have any discounts associated with PrinterOn jobs
      sqlWorkUnit.begin();
      PrintJobDataBean printJobDataBean = new PrintJobDataBean(sqlWorkUnit);
      // There are two lookup paths. A job with a ValviZo user name is looked up by that name and
      // job number. Any other job with a user name treats that name as a card number to find the
      // ValviZo user. Both paths fall back to the price sheet's card-prefix multiplier.
      if (printJob.getValviZoUsername() != null)
      {
        try
        {
          // The job-number check means a job numbered 0 or less skips the name-based lookup and
          // goes straight to the card-prefix rule.
          if (printJob != null && printJob.getValviZoUsername() != null && printJob.getJobNo()>0)
          {
            multiplier = printJobDataBean.getDiscountMultiplier(printJob.getValviZoUsername(), printJob.getJobNo());
            if (log.isDebugEnabled())  log.debug("Discount multiplier for printJob# " +
                 printJob.getJobNo() + " is multiplier " + multiplier +
                 " based on ValviZo User Name of " + printJob.getValviZoUsername());
          }
          ValviZoUserDataBean valviZoUserData = new ValviZoUserDataBean(sqlWorkUnit);
          ValviZoUser valviZoUser = valviZoUserData.getUserByAccountID(printJob.getValviZoUsername());
          String cardNumber = null;
          // A stored card number that begins with "<" is not used; the job's user name is used as
          // the card number instead.
          if (valviZoUser !=null && valviZoUser.getCardNo() != null && !valviZoUser.getCardNo().startsWith("<"))
            cardNumber = valviZoUser.getCardNo();
          if (StrUtil.isEmpty(cardNumber)) cardNumber = printJob.getUserName();
          if (StrUtil.isEmpty(multiplier) || "1".equals(multiplier))
          {
            PriceSheetDataBean priceSheetData = new PriceSheetDataBean(sqlWorkUnit);
            PriceSheet priceSheet = priceSheetData.getPriceSheet(priceSheetID);
            PriceSheetEntryDataBean priceSheetEntryData = new PriceSheetEntryDataBean(sqlWorkUnit);
            List<PriceSheetEntry> priceSheetEntries = priceSheetEntryData.getPriceSheetEntries(priceSheet.getKey());
            // The current multiplier is passed in along with the price sheet's entries and the
            // card number. The returned value becomes the multiplier.
            multiplier = printJobDataBean.getPriceSheetMultiplier(multiplier, priceSheetEntries, cardNumber);
          }
          if (log.isDebugEnabled())  log.debug("Multiplier for card number " + cardNumber +
              " based on card prefix in the price  sheet is " + multiplier);
        }
        catch (Exception exm)
        {
          // A failure here is only logged when debug is on. The multiplier keeps whatever value it
          // had reached, so a name-based discount found before the failure still applies.
          if (log.isDebugEnabled())  log.error("Exception while getting multiplier for " +
                  "PrinterOn Job q" + printQueueNo + ' ' + printQueueName + " owned by " + printJob.getUserName());
        }
      }
      else
      {
        if (printJob.getUserName()!=null)
        {
          try
          {
            ValviZoUserDataBean valviZoUserData = new ValviZoUserDataBean(sqlWorkUnit);
            ValviZoUser valviZoUser = valviZoUserData.getUserByCardNo(printJob.getUserName());
            String cardNumber = null;
            if (valviZoUser != null && valviZoUser.getAccountID() != null)
            {
              if (StrUtil.isEmpty(multiplier) || "1".equals(multiplier))
                multiplier = printJobDataBean.getDiscountMultiplier(valviZoUser.getAccountID(),printJob.getJobNo());
              if (log.isDebugEnabled()) log.debug("Multiplier is " + multiplier + " for " + valviZoUser.getAccountID());
              // When the card number maps to a user, the job's user name and ValviZo user name are
              // both replaced by that account ID. The card-number fallback at 312 therefore uses
              // the account ID when the user has no usable card.
              printJob.setValviZoUsername(valviZoUser.getAccountID());
              printJob.setUserName(valviZoUser.getAccountID());
              if (valviZoUser.getCardNo() != null && !valviZoUser.getCardNo().startsWith("<"))
                cardNumber = valviZoUser.getCardNo();
            }
            if (StrUtil.isEmpty(cardNumber))
              cardNumber = printJob.getUserName();
            PriceSheetDataBean priceSheetData = new PriceSheetDataBean(sqlWorkUnit);
            PriceSheet priceSheet = priceSheetData.getPriceSheet(priceSheetID);
            PriceSheetEntryDataBean priceSheetEntryData = new PriceSheetEntryDataBean(sqlWorkUnit);
            List<PriceSheetEntry> priceSheetEntries = priceSheetEntryData.getPriceSheetEntries(priceSheet.getKey());
            // Unlike the ValviZo user name path, the price sheet and its entries are always loaded
            // here, even when a discount was already found.
            if (StrUtil.isEmpty(multiplier) || "1".equals(multiplier))
              multiplier = printJobDataBean.getPriceSheetMultiplier(multiplier, priceSheetEntries, cardNumber);
            if (log.isDebugEnabled())  log.debug("Multiplier is " + multiplier + " for card number " + cardNumber);
          }
          catch (Exception ex)
          {
            if (log.isDebugEnabled())  log.error("Exception while getting ValviZo User based on PrinterOn UserName " +
                    printQueueNo + ' ' + printQueueName + " owned by " + printJob.getUserName());
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The work unit is rolled back when it ends because only reads were made. The job still gets
      // its total cost set below with whatever multiplier was reached.
      sqlWorkUnit.rollbackOnEnd();
      if (log.isDebugEnabled())
        log.error("Exception in applyDiscount", ex);
    }
    finally
    {
      try
      {
        // A failure while ending the work unit is only logged, so the cost is still applied below.
        sqlWorkUnit.end();
      }
      catch(DataAccessException e)
      {
        log.error("Error closing SqlWorkUnit in applyDiscount", e);
      }
    }

    // The multiplier string is parsed with new Float. A value such as "0.5" scales the cost and
    // sets the discount flag. A string that is not a number throws NumberFormatException out of
    // this method. A null or "1" multiplier keeps the computed cost.
    if (multiplier != null && !"1".equalsIgnoreCase(multiplier))
    {
      // They have associated a valid discount with the job so apply the discount
      Price newTotalcost = totalcost.multiply(new Float(multiplier));
      printJob.setDiscountApplied(true);
      printJob.setTotalCost(newTotalcost);

      if (log.isDebugEnabled())  log.debug("Applying discount. Multiplier is " + multiplier +
               ". Original cost is $" + totalcost + " and the new discounted cost is $" + newTotalcost);
    }
    else
    {
      printJob.setTotalCost(totalcost);
      if (log.isDebugEnabled())  log.debug("No discount applied. Multiplier " + multiplier +
              " calculated cost $" + totalcost);

    }
    return printJob;
  }

  /**
   * Save all the given jobs and create a new notification message for
   * each job, so that they can be sent out on the message QUEUE.
   * @param jobsToAdd   The list of jobs to add.  These jobs will get added
   *                      to their appropriate queues.
   * @return The list of added jobs.  The jobs will have keys associated with
   *         them.
   */
  private List<PrintJob> addJobsAndNotify(List<PrintJob> jobsToAdd)
  {
    // Each job is handled in its own try block, so one bad job does not stop the rest. Only jobs
    // that reach the final save or lookup are returned and counted.
    List<PrintJob> addedJobs = new ArrayList<>();
    PrintJobDataBean printJobData = new PrintJobDataBean();
    PrintQueueDataBean printQueueData = new PrintQueueDataBean();
    // Caches the queue for each queue key within this call, including a null result, so a batch of
    // jobs on one queue reads that queue once.
    Map<String, PrintQueue> queueKeyToQueueMap = new HashMap<>();
    int totalPages = 0;
    boolean sendNotification;

    for (PrintJob incomingJob : jobsToAdd)
    {
      try
      {
        PrintQueue printQueue;
        // The machine name is normalized first so that the queue key, the duplicate lookup and the
        // notification all see the mapped name.
        updateMachineName(incomingJob);

        String queueKey = QueueKeyUtil.getQueueKey(incomingJob);
        if (queueKeyToQueueMap.containsKey(queueKey))
          printQueue = queueKeyToQueueMap.get(queueKey);
        else
        {
          printQueue = printQueueData.getPrintQueue(incomingJob);
          queueKeyToQueueMap.put(queueKey, printQueue);
        }

        PrintJob newlySavedJob = incomingJob;
        try
        {
          // Every job that went through processNewPrintJobs has a non-null action, so this stamps
          // the current time as its dequeue date, including jobs left at None.
          if (incomingJob.getDequeAction()!=null)
            incomingJob.setDequeDate(new java.sql.Timestamp (System.currentTimeMillis()));

          // Check if the print job already exists before persisting it and if it exists, retrieve it and work on
          // it instead of creating a new entry that is redundant.
          PrintJob origPrintJob = printJobData.getCurrentPrintJob(incomingJob.getPrintServerKey(),incomingJob.getQueueNo(), incomingJob.getJobNo(),7, incomingJob.getUserName(), incomingJob.getMachineName());
          // When no matching job is stored yet, a job whose machine name is "AgentServer" is not
          // saved at this point, while any other job is persisted now. When a match exists, that
          // stored row is used in place of the incoming job.
          if (origPrintJob==null){
             if ("AgentServer".equals(incomingJob.getMachineName())){
                log.debug("Most likely a cloudJob, not saving to DB right away.");
                newlySavedJob=incomingJob;}
            else{
              log.debug("Most likely a network printjob and saving to DB");
              newlySavedJob = printJobData.persist(incomingJob);}
          }
          else
            {
              log.debug("Found an already saved print job for ServerKey:"+incomingJob.getPrintServerKey()+"|QueueNo:"+incomingJob.getQueueNo()+"|MachineName:"+newlySavedJob.getMachineName()+"|SPLJobNo:"+incomingJob.getJobNo());
              newlySavedJob=origPrintJob;
            }

        }
        catch (DataAccessException ex)
        {
          // If the save failed, the job is looked up again by server, queue, job number, submitted
          // date and dequeue date. A found row's action is adopted; otherwise the job is marked
          // Failure. Either way the job goes on through notification and the final save below.
          String errorMessage = generateErrorMsg(newlySavedJob, "PrintJob Insert", ex);
          log.error(errorMessage, ex);

          // See if the print job exists in the table anyway.  If it does, take over its dequeue action
          // in the newlySavedJob variable, otherwise mark it as a failure.
          PrintJob existentJob = null;
          try
          {
            existentJob = printJobData.getCurrentPrintJob(newlySavedJob.getPrintServerKey(), newlySavedJob.getQueueNo(),
                                                          newlySavedJob.getJobNo(), newlySavedJob.getSubmitted(), newlySavedJob.getDequeDate());
          }
          catch (DataAccessException e)
          {
              errorMessage = generateErrorMsg(newlySavedJob, "PrintJob Existence Check", e);
              log.error(errorMessage, e);
          }

          if (existentJob == null)
            newlySavedJob.setDequeAction(DequeueActionType.Failure);
          else // must use job from database because dequeue action is determined below
            newlySavedJob.setDequeAction(existentJob.getDequeAction());
        }

        // check if the print job needs to be redirected and if so, do the work of
        // matching up the object to be redirected
        if (newlySavedJob.getDequeAction().equals(DequeueActionType.Print))
        {
          // Only Print jobs on a LoadBalancer queue get a redirect destination. The page count
          // passed to the balancer is pages times copies; for example, 4 pages with 3 copies gives
          // 12. A missing queue or a null balancer result is only logged, and the job keeps no
          // redirect.
          int printServerKey = newlySavedJob.getPrintServerKey();
          int queueNo = newlySavedJob.getQueueNo();
          try
          {
            PrintQueue queue = printQueueData.getPrintQueue(printServerKey, queueNo);

            if (queue.getQueueType().equals(QueueType.LoadBalancer))
            {
              PageCountersData pageCounters = PageCountersData.generateFromProtocol(newlySavedJob.getProtocol());
              int pageCount = newlySavedJob.getPages() * newlySavedJob.getCopies();
              ServerQueue leastBusy = LoadBalanceManager.getInstance().loadBalance(printServerKey, queueNo, pageCounters, pageCount, newlySavedJob.getQRuleData());

              if (leastBusy != null)
                newlySavedJob.setRedirectDestination(leastBusy);
              else
                throw new AppException("Queue Balancer did not return a printer!");
            }
          }
          catch (Exception justLog)
          {
            log.warn("Error trying to retrieve queue to detemine need to redirect", justLog);
          }
        }

        if (SystemProperties.getInstance().isCloudPrinting())
         if (SystemProperties.getInstance().getNetzcorepayCloudServerName().equals(newlySavedJob.getMachineName()))
         {
		 }

        // No notification is sent for log-only queues, or for free-skip queues when the job costs
        // zero, which matches the jobs that processNewPrintJobs already marked Print, nor for a job
        // whose queue is missing.
        sendNotification = true;
        if (printQueue == null || printQueue.getPrintQueueState().equals(PrintQueueState.LOG_ONLY))
          sendNotification = false;
        else if (printQueue.isFreeSkipStation())
        {
          if (newlySavedJob.getTotalCost().equals(Price.Zero))
            sendNotification = false;
        }

        // ---- LibData
        LibDataResponse libDataResponse = null;
        // The LibData lookup runs only when a LibData URL is set. Its answer is applied before the
        // notification is built, so the message names the LibData user and computer rather than
        // the spooler's.
        if (!StrUtil.isEmpty(SystemProperties.getInstance().getLibdataUrl()))
        {
          log.debug("LibData is Active!...getting LibData ID for Machine ID: " + incomingJob.getMachineName() +
                  " IP: " + incomingJob.getMachineIP() + " userName: " + incomingJob.getUserName());

          // If CHRONOS, use the IP address as the Machine ID and not the name "localhost"
          if ("localhost".equalsIgnoreCase(incomingJob.getMachineName()) &&
                  "chronos".equalsIgnoreCase(incomingJob.getUserName()))
            libDataResponse = getLibDataUserID(incomingJob.getMachineIP());
          else
            libDataResponse = getLibDataUserID(incomingJob.getMachineName());

          // An empty current user ID means no match, and the job keeps its own names.
          if (libDataResponse != null && !StrUtil.isEmpty(libDataResponse.getCurrentUserID()))
          {
            newlySavedJob.setUserName(libDataResponse.getCurrentUserID());
            newlySavedJob.setNotifyName(libDataResponse.getCurrentUserID());
            if (!StrUtil.isEmpty(libDataResponse.getComputerName()))
              newlySavedJob.setMachineName(libDataResponse.getComputerName());
          }
        }
        // ---- LibData

        if (sendNotification)
        {
          if (log.isDebugEnabled())
          {
            String location = "unknown";
            if (newlySavedJob.getMachineName() != null && !newlySavedJob.getMachineName().isEmpty())
              location = newlySavedJob.getMachineName();
            else if (newlySavedJob.getMachineIP() != null && !newlySavedJob.getMachineIP().isEmpty())
              location = newlySavedJob.getMachineIP();

            log.debug("Creating notification message for job " + newlySavedJob.getJobNo()
                + " in queue " + printQueue.getQueueName() + " to user " + newlySavedJob.getUserName()
                + " at " + location);
          }

          // The message is stored on the message queue and carries the job's key, number, IP,
          // machine name, byte size and user name as they stand after the LibData override.
          PrintJobNotificationMessage notificationMessage =
              new PrintJobNotificationMessage(newlySavedJob.getKey(),
                                              newlySavedJob.getJobNo(),
                                              newlySavedJob.getMachineIP(),
                                              newlySavedJob.getMachineName(),
                                              newlySavedJob.getByteSize(),
                                              newlySavedJob.getUserName());


          // Three identifiers let a recipient match the message by user name, IP address or
          // machine name.
          notificationMessage.addIdentifier(newlySavedJob.getUserName(), MessageIdentifierType.UsernameIdentifier);
          notificationMessage.addIdentifier(newlySavedJob.getMachineIP(), MessageIdentifierType.IPIdentifier);
          notificationMessage.addIdentifier(newlySavedJob.getMachineName(), MessageIdentifierType.MachinenameIdentifier);

          MessageQueueManager.getInstance().storeMessage(notificationMessage);
        }

        // ---- LibData
        if (libDataResponse != null && !StrUtil.isEmpty(libDataResponse.getCurrentUserID()))
        {
          log.debug("Updating LibData UserInfo to the PrintJob: " + newlySavedJob.getKey());
          newlySavedJob.setUserName(libDataResponse.getCurrentUserID());
          newlySavedJob.setNotifyName(libDataResponse.getCurrentUserID());
          if (!StrUtil.isEmpty(libDataResponse.getComputerName()))
            newlySavedJob.setMachineName(libDataResponse.getComputerName());
        }
        // ---- LibData

        //  And add the job to the final list of added jobs.


        // Check whether the print job has already been saved before persisting it.

        PrintJob origPrintJob = printJobData.getCurrentPrintJob(incomingJob.getPrintServerKey(),incomingJob.getQueueNo(), incomingJob.getJobNo(),7, newlySavedJob.getUserName(), newlySavedJob.getMachineName());
        // A second duplicate check runs using the names as they stand after the LibData override.
        // A network job saved at the first check is normally found here, so it is not stored
        // twice. An "AgentServer" job is first saved here, with its notify name copied from its
        // user name. In both branches the job is added to the result and its pages are counted.
        if (origPrintJob == null){
          log.debug("About to save the PrintJob ID " + newlySavedJob.getJobNo() + "|PrintName:" + newlySavedJob.getUserName()+ "|MachineName:"+newlySavedJob.getMachineName()+"|File:"+newlySavedJob.getDocumentTitle().replace("_.pdf","."));
          newlySavedJob.setNotifyName(newlySavedJob.getUserName());
          newlySavedJob = printJobData.persist(newlySavedJob);
          addedJobs.add(newlySavedJob);
          log.debug("Added newlySavedJob for notification");
          totalPages += newlySavedJob.getPages();
      } else{
         log.debug("There is already a printjob on the DB for DocTitle:"+newlySavedJob.getDocumentTitle()+"|SPL Job ID:"+newlySavedJob.getJobNo()+"|MachineName:"+newlySavedJob.getMachineName()+"|PrintName: "+newlySavedJob.getUserName());
         newlySavedJob = origPrintJob;
         addedJobs.add(newlySavedJob);
         log.debug("Added OrigPrintJob for notification");
        totalPages += newlySavedJob.getPages();
      	}

      }
      catch (Exception e)
      {
        // The job is left out of the returned list and the page total, and the loop moves on to
        // the next job.
        log.error("Error adding print job: " + e.toString(), e);
      }
    }

    // Only jobs that reached the result list are counted. For example, 3 jobs of 2, 5 and 1 pages
    // add 3 queued jobs and 8 queued pages.
    CacheManager.getSystemStatsCollector().addCount(SystemStatType.PrintJobsQueued, addedJobs.size());
    CacheManager.getSystemStatsCollector().addCount(SystemStatType.PagesQueued, totalPages);

    return addedJobs;
  }

  /**
   * Dequeues the print jobs per the supplied context
   * @param dequeueJobsContext      The dequeue jobs context
   * @param pointOfSaleAccountKey       The account key of the logged-in account
   * @param dequeuedAccountKey      The account key of whose print jobs are being dequeued
   * @throws DataAccessException
   */
  public void dequeueAndArchiveJobs(DequeueJobsContext dequeueJobsContext, int pointOfSaleAccountKey, int dequeuedAccountKey) throws DataAccessException
  {
    // The account reference number is read once and stored with every dequeued job. Each action
    // type with keys is then dequeued, and the archive list is processed last.
    AccountDataBean accountDataBean = new AccountDataBean();
    String refNo = accountDataBean.getAccountRefNo(dequeuedAccountKey);

    for (DequeueActionType nextType : dequeueJobsContext.getDequeueSettings())
    {
      if (dequeueJobsContext.getListCount(nextType) > 0)
      {
        ListStringData printJobKeys = dequeueJobsContext.getListStringData(nextType);
        if (log.isDebugEnabled()) log.debug("Dequeuing " + printJobKeys.getEntryCount() + " jobs; keys: " + printJobKeys);

        try
        {
          // Duplicate keys are deleted before each dequeue action type is applied. A failure in
          // either call is rethrown, which stops the loop and skips the archiving below.
          new PrintJobDataBean().deleteDuplicateKeys();
          new PrintJobDataBean().dequeueJobs(nextType, printJobKeys, pointOfSaleAccountKey, dequeuedAccountKey, refNo);
        } catch (Exception eDequeue)
        {
          if (log.isDebugEnabled()) log.debug("Dequeuing Exception: " + eDequeue.getMessage());
          throw eDequeue;
        }
        // With cloud printing on, the uploaded documents of the dequeued jobs are deleted after
        // each action type is applied.
        if (SystemProperties.getInstance().isCloudPrinting())
           remoteCloudPrintDocument(printJobKeys);
       }
    }

    // Archiving runs only after every dequeue action type succeeded, because any dequeue failure
    // has already thrown.
    if (dequeueJobsContext.getArchivedCount() > 0)
    {
      ListStringData printJobKeys = dequeueJobsContext.getArchiveList();
      if (log.isDebugEnabled()) log.debug("Archiving " + printJobKeys.getEntryCount() + " jobs; keys: " + printJobKeys);
      new PrintJobDataBean().archiveDequeuedJobs(printJobKeys, dequeueJobsContext.isArchiveWithTolerance());

    }
  }

  /**
   * For each job key, deletes the files in the upload folder whose names start with "PTJ" plus the
   * key and an underscore; for example, key 42 matches "PTJ42_*". Any failure is only logged when
   * debug is on.
   */
  private void remoteCloudPrintDocument(ListStringData printJobKeys)
  {
    try {
        List<Integer> printjobIntList = printJobKeys.getIntegerList();
        Path cloudPath=Paths.get("C://inetpub//wwwroot//Upload//Jobs//");
        for (Integer key:printjobIntList) {
          String prefix = "PTJ"+key+"_";
          deleteFilesForPathByPrefix(cloudPath,prefix);
     }
     } catch (Exception ex) {
       if (log.isDebugEnabled()) log.debug("Exception while removing the cloud print docs: " + ex.toString());
     }
  }

  /**
   * Lists the directory with a glob of the prefix followed by "*" and deletes each match. A failed
   * delete ends the loop, so later matches stay, and the error is logged at debug level only.
   */
  public static void deleteFilesForPathByPrefix(final Path path,final String prefix){
       try (
           DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(path, prefix+"*")) {
           for (Path newDirectoryStreamItem : newDirectoryStream) {
               Files.delete(newDirectoryStreamItem);
           }
       } catch (Exception e) {
       if (log.isDebugEnabled()) log.debug("Exception while removing a file with prefix + "+prefix+": " + e.toString());
       }
  }



  /**
   * Builds one log line holding the job's server key, queue number, job number, submitted and
   * dequeue dates and the exception message.
   */
  private String generateErrorMsg(PrintJob printJob, String shortDesc, Exception ex)
  {
    StringBuilder errorMessage = new StringBuilder();
    errorMessage.append("Error occurred during action: ").append(shortDesc);
    errorMessage.append(". Print Job info --> ");
    errorMessage.append(" Server Key: ").append(printJob.getPrintServerKey());
    errorMessage.append(" Queue Key: ").append(printJob.getQueueNo());
    errorMessage.append(" Job no: ").append(printJob.getJobNo());
    errorMessage.append(" Submitted Date: ").append(printJob.getSubmitted());
    errorMessage.append(" Dequeued Date: ").append(printJob.getDequeDate());
    errorMessage.append(" Exception: ").append(ex.getMessage());

    return errorMessage.toString();
  }

  /**
   * If the machine name or, failing that, the machine IP of the print job is a
   * known IP address, replace the machine name with the name mapped to that IP.
   * @param printJob   The print job
   */
  private void updateMachineName(PrintJob printJob)
  {
    // The machine name is tried as an IP first. Only when that misses is the machine IP tried. If
    // neither is a known IP, the name is left unchanged.
    IPNameData ipNameData = CacheManager.getIPNameDataCache().getIpNameData();
    String ipOrName = printJob.getMachineName();
    if (ipNameData.hasIP(ipOrName))
      printJob.setMachineName(ipNameData.getName(ipOrName));
    else
    {
      ipOrName = printJob.getMachineIP();
      if (ipNameData.hasIP(ipOrName))
        printJob.setMachineName(ipNameData.getName(ipOrName));
    }

  }

  /**
   * Opens one work unit. The pay station's pay point decides, through isRequireClient, whether
   * only claimed and forwarded jobs are listed. The work unit is ended in finally.
   */
  public List<PrintJobExtended> getPrintJobsForNameSelection(int paystationKey, NameSelection nameSelection) throws AppException
  {
    List<PrintJobExtended> printJobList = null;
    boolean requireClaimedAndForwarded = false;

    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();
      PayPointDataBean payPointData = new PayPointDataBean(sqlWorkUnit);
      PayPoint payPoint = payPointData.getPayPointFromPayStation(paystationKey);
      requireClaimedAndForwarded = payPoint.isRequireClient();
      PrintJobDataBean printJobDataBean = new PrintJobDataBean(sqlWorkUnit);
      printJobList = printJobDataBean.getPrintJobsForNameSelection(paystationKey, requireClaimedAndForwarded, nameSelection);
    } catch (DataAccessException e)
    {
      throw e;
    } finally
    {
      sqlWorkUnit.end();
    }

    return printJobList;
  }

  /**
   * Same as the two-argument form, but only jobs submitted since the given time are returned.
   */
  public List<PrintJobExtended> getPrintJobsForNameSelection(int paystationKey, NameSelection nameSelection, Calendar submittedSince) throws AppException
  {
    List<PrintJobExtended> printJobList = null;
    boolean requireClaimedAndForwarded = false;

    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();

      PayPointDataBean payPointData = new PayPointDataBean(sqlWorkUnit);
      PayPoint payPoint = payPointData.getPayPointFromPayStation(paystationKey);
      requireClaimedAndForwarded = payPoint.isRequireClient();

      PrintJobDataBean printJobDataBean = new PrintJobDataBean(sqlWorkUnit);
      printJobList = printJobDataBean.getPrintJobsForNameSelection(paystationKey, requireClaimedAndForwarded, nameSelection, submittedSince);

    } catch (DataAccessException e)
    {
      throw e;
    } finally
    {
      sqlWorkUnit.end();
    }

    return printJobList;
  }

  /**
   * Requeue a given print job onto its original queue by marking its job archive entry for requeue.
   *
   * @param printJobKey   The key of the print job to requeue
   * @param recharge      Whether to assess a charge for this requeue
   * @return boolean indicating whether or not it was successful
   */
  public boolean requeuePrintJob(int printJobKey, boolean recharge) throws AppException
  {
    // Marks the job's archive entry for requeue to the job's original queue, with the recharge
    // flag. Returns true only when an archive entry exists. Any failure here, including a missing
    // job, becomes an AppException with a fixed message.
    PrintJob requeueJob = new PrintJobDataBean().getPrintJob(printJobKey);
    CacheManager.getPrintServerCache().getPrintServerName(requeueJob.getPrintServerKey());

    List<PrintJob> archivedList = new ArrayList<>();
    archivedList.add(requeueJob);

    try
    {
        JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
        int requeueCount = 0;

        if (archivedList != null && archivedList.size() > 0)
        {
          for (PrintJob printJob : archivedList)
          {
            JobArchive jobArchive = jobArchiveDataBean.getJobArchive(printJob.getKey());
            if (jobArchive != null)
            {
              jobArchive.setTargetQueueNum(requeueJob.getOriginalQueueNo());
              jobArchive.setArchiveType(JobArchiveType.Requeue);
              jobArchive.setRecharge(recharge);

              jobArchive = jobArchiveDataBean.persist(jobArchive);
              requeueCount++;
            }
          }
        }

        return (requeueCount > 0);
    }
    catch (Exception ex)
    {
      throw new AppException("Print Server could not be found.  It is most likely offline.");
    }
  }

  /**
   * Requeue the given print jobs onto the given target queue no.

   * @param printServer    The print server of the print jobs and target queue no
   * @param jobsKeyData    The print jobs to requeue
   * @param targetQueueNo  The queue no of the target queue
   * @param recharge       Whether to assess a charge for this requeue
   * @return The number of archived print jobs found for the given keys
   * @throws AppException
   */
  public int requeuePrintJobs(PrintServer printServer, ListStringData jobsKeyData, int targetQueueNo, boolean recharge) throws AppException
  {
    // Loads the archived jobs for the given keys, then marks each archive entry found for requeue
    // to the target queue. The return counts the jobs found, including those that have no archive
    // entry.
    List<PrintJobExtended> archivedJobs = getQueueArchiveFileList(printServer.getKey(), jobsKeyData, null);
    JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();

    if (archivedJobs != null && archivedJobs.size() > 0)
    {
      for (PrintJobExtended printJobExtended : archivedJobs)
      {
        JobArchive jobArchive = jobArchiveDataBean.getJobArchive(printJobExtended.getKey());
        if (jobArchive != null)
        {
          jobArchive.setTargetQueueNum(targetQueueNo);
          jobArchive.setArchiveType(JobArchiveType.Requeue);
          jobArchive.setRecharge(recharge);

          jobArchive = jobArchiveDataBean.persist(jobArchive);
        }
      }
    }

    return archivedJobs.size();
  }

  /**
   * Marks each given key's archive entry as Purge. The return is the number of keys supplied, not
   * the number of entries found, and 0 for null. Any failure is rethrown as an AppException with
   * its cause.
   */
  public int purgeArchivedJobs(PrintServer printServer, PrintQueue printQueue, ListStringData jobsKeyData) throws AppException
  {
    try
    {
       if (jobsKeyData != null && jobsKeyData.getIntegerList().size() > 0)
       {
          JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
          for (Integer jobKey : jobsKeyData.getIntegerList())
          {
            JobArchive jobArchive = jobArchiveDataBean.getJobArchive(jobKey);
            if (jobArchive != null)
            {
              jobArchive.setArchiveType(JobArchiveType.Purge);
              jobArchive = jobArchiveDataBean.persist(jobArchive);
            }
          }
        }
    }
    catch (Exception ex)
    {
      throw new AppException("Error purging archived print jobs.  Print Server could be offline.", ex);
    }

    return jobsKeyData == null ? 0 : jobsKeyData.getIntegerList().size();
  }

  /**
   * Adds each released job's pages to its queue's cached status together with the queue's
   * pages-per-minute figure. Jobs on the same queue add to the same status.
   */
  public void notifyPrintJobsRelease(List<PrintJob> printJobList) throws AppException
  {
    PrintQueue printQueue;

    // loop through and update each queue's status
    for (PrintJob printJob : printJobList)
    {
     printQueue = new PrintQueueDataBean().getPrintQueue(printJob.getPrintServerKey(), printJob.getQueueNo());

     PrintQueueStatus queueStatus = CacheManager.getPrintQueueStatusCache().getPrintQueueStatus(printJob.getPrintServerKey(), printJob.getQueueNo());
     queueStatus.addPages(printJob.getPages(), printQueue.getPagePerMinute());
    }
  }



  /**
   * Uses one work unit to read the current jobs of every queue linked to the pay station, appended
   * in the order the queues are returned.
   */
  public List<PrintJobExtended> getCurrentPrintJobsExtendedForStation(int payStationKey) throws DataAccessException
  {
    List<PrintJobExtended> printJobs = new ArrayList<>();

    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();
      PrintJobDataBean printJobDataBean = new PrintJobDataBean(sqlWorkUnit);
      PayStationQueuesDataBean payStationQueuesData = new PayStationQueuesDataBean(sqlWorkUnit);

      List<PayStationQueue> payStationQueues = payStationQueuesData.getPayStationQueues(payStationKey);

      List<PrintJobExtended> queueJobList;
      for(PayStationQueue payStationQueue : payStationQueues)
      {
        queueJobList = printJobDataBean.getCurrentPrintJobsExtended(payStationQueue.getPrintServerKey(), payStationQueue.getQueueNo());
        printJobs.addAll(queueJobList);
      }
    }
    finally { sqlWorkUnit.end(); }

    return printJobs;
  }

  /**
   * Same traversal as getCurrentPrintJobsExtendedForStation, but reads jobs dequeued since the
   * given time.
   */
  public List<PrintJobExtended> getDequeuedPrintJobsExtendedForStation(int payStationKey, Calendar dequeuedSince) throws DataAccessException
  {
    List<PrintJobExtended> printJobs = new ArrayList<>();

    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
    try
    {
      sqlWorkUnit.begin();
      DequeuedJobDataBean dequeuedJobDataBean = new DequeuedJobDataBean(sqlWorkUnit);
      PayStationQueuesDataBean payStationQueuesData = new PayStationQueuesDataBean(sqlWorkUnit);

      List<PayStationQueue> payStationQueues = payStationQueuesData.getPayStationQueues(payStationKey);

      List<PrintJobExtended> queueJobList;
      for(PayStationQueue payStationQueue : payStationQueues)
      {
        queueJobList = dequeuedJobDataBean.getDequeuedPrintJobsExtended(payStationQueue.getPrintServerKey(), payStationQueue.getQueueNo(), dequeuedSince);
        printJobs.addAll(queueJobList);
      }
    }
    finally { sqlWorkUnit.end(); }

    return printJobs;
  }


  /**
   * Get a list of print jobs specified by the list of job IDs, each flagged
   * with whether the given user (or the guest user, if no user key is given)
   * has release permission on the job's queue.
   *
   * @param printJobsIDs   The print jobs keys to retrieve
   * @param userKey        The key of the user; if not set, a token
   *                       representing GUEST is used.
   * @return A list of the supplied job IDs.  The jobs that have access should
   *         have their hasAccess flag set to true.
   * @throws DataAccessException if an error occurs
   */
  public List<PrintJobExtended> getPrintJobsExtendedByIDForUser(ListStringData printJobsIDs, Integer userKey) throws DataAccessException
  {
    // The token of the given user, or the guest token when no key is given, is checked against
    // each job's queue for release permission. The result is stored on the job, so every job is
    // returned whether or not it is accessible.
    List<PrintJobExtended> printJobs = new PrintJobDataBean().getCurrentPrintJobsExtended(printJobsIDs);

    // Determine if the user or GUEST can access these queues.
    ValviZoUserToken token = null;
    if (userKey != null)
    {
      token = new ValviZoUserManager().getValviZoUserToken(userKey);
    }
    else
      token = new ValviZoUserManager().getGuestUserToken();

    PrintQueueManager printQueueManager = new PrintQueueManager();
    for (PrintJobExtended printJob : printJobs)
    {
      printJob.setHasAccess(printQueueManager.hasReleasePermission(printJob.getPrintServerKey(), printJob.getQueueNo(), token));
    }

    return printJobs;
  }

  /**
   * Collects the pay station keys linked to the queues of the given jobs, with the set removing
   * duplicates. The lookups run in one work unit that ends before the lock is taken. Each
   * station's event is then signalled under the map lock.
   */
  private void signalPayStationsForJobs(List<? extends PrintJob> printJobs) throws DataAccessException
  {
    Set<Integer> paystationKeys = new HashSet<>();
    SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();

    try
    {
      sqlWorkUnit.begin();
      PayStationQueuesDataBean psqData = new PayStationQueuesDataBean(sqlWorkUnit);
      List<PayStationQueue> psqList;

      for (PrintJob printjob : printJobs)
      {
        psqList = psqData.getPayStationQueues(printjob.getPrintServerKey(), printjob.getQueueNo());

        for (PayStationQueue psq : psqList)
          paystationKeys.add(psq.getPayStationAccountKey());
      }
    }
    finally
    {
      sqlWorkUnit.end();
    }

    synchronized (paystationKeyEventMap)
    {
      for (int paystationKey : paystationKeys)
      {
        if (paystationKeyEventMap.containsKey(paystationKey))
          paystationKeyEventMap.get(paystationKey).signal();
        else
        {
          // An event created here is stored already signalled, so a station that starts waiting
          // later returns at once instead of missing these jobs.
          Event eventToWaitOn = new Event(false);
          eventToWaitOn.signal();
          paystationKeyEventMap.put(paystationKey, eventToWaitOn);
        }
      }
    }
  }

  public boolean waitOnJobsForPayStation(int paystationKey, long timeout)
  {
    Event eventToWaitOn = null;

    // An event created here starts unsignalled, so the caller blocks until
    // signalPayStationsForJobs signals it or the timeout runs out. The map is shared by callers of
    // this singleton, so it is used under its own lock; the wait is not.
    synchronized (paystationKeyEventMap)
    {
      if (paystationKeyEventMap.containsKey(paystationKey))
        eventToWaitOn = paystationKeyEventMap.get(paystationKey);
      else
      {
        eventToWaitOn = new Event(false);
        paystationKeyEventMap.put(paystationKey, eventToWaitOn);
      }
    }

    boolean jobsArrived = false;
    // A return of 0 from waitForSingleObject is taken to mean the event was signalled; any other
    // value, such as a timeout, means no jobs arrived.
    jobsArrived = (eventToWaitOn.waitForSingleObject(timeout) == 0);

    // Resetting after a successful wait makes the next wait block until new jobs are signalled.
    if (jobsArrived)
      eventToWaitOn.reset();

    return jobsArrived;
  }

  /**
   * Creates the destination if it is missing, then transfers the whole source into it from
   * position 0. Both files are opened read-write, and both channels are closed in finally.
   */
  private void copyFile(File sourceFile, File destFile) throws IOException
  {
    if(!destFile.exists())
      destFile.createNewFile();

    FileChannel source = null;
    FileChannel destination = null;

    try
    {
      source = new RandomAccessFile(sourceFile, "rw").getChannel();
      destination = new RandomAccessFile(destFile, "rw").getChannel();

      long position = 0;
      long count    = source.size();

      source.transferTo(position, count, destination);
    }
    finally
    {
      if(source != null)
        source.close();
      if(destination != null)
        destination.close();
    }
  }
  /**
   * Get the user ID from the 3rd party library data source
   *
   * @param workstation   login name or IP address
   * @return the LibData response, or null if the workstation or the LibData URL is empty
   */
private LibDataResponse getLibDataUserID(String workstation)
  {
    // Returns null for an empty workstation. Otherwise it returns this empty response unless the
    // service answers with 200, so any failure is seen by callers as an empty user ID.
    LibDataResponse libDataResponse = new LibDataResponse();
    if (StrUtil.isEmpty(workstation)) return null;

    try
    {
      com.sun.jersey.api.client.Client client = com.sun.jersey.api.client.Client.create();

      String baseUri = SystemProperties.getInstance().getLibdataUrl();

      // Appends the service path unless it is already present, adding a slash only when needed;
      // for example, a base ending in "/lib" becomes
      // ".../lib/computer_api/get_user_for_computer/". The workstation is then appended to it.
      if (!StrUtil.isEmpty(baseUri) && !baseUri.endsWith("/computer_api/get_user_for_computer/"))
      {
        if (baseUri.endsWith("/"))
          baseUri = baseUri + "computer_api/get_user_for_computer/";
        else
          baseUri = baseUri + "/computer_api/get_user_for_computer/";
      }

      if (StrUtil.isEmpty(baseUri)) return null;

      com.sun.jersey.api.client.WebResource webResource = client.resource(baseUri + workstation);
      com.sun.jersey.api.client.ClientResponse response = null;
      try
      {
        // A failed request is only logged, which leaves response null and returns the empty result
        // below.
        response = webResource.get(com.sun.jersey.api.client.ClientResponse.class);
      }
      catch (Exception exClient)
      {
        if (log.isDebugEnabled())  log.debug("Exception when getting LibData Info " + exClient.toString());
      }

      if (response == null)
      {
        if (log.isDebugEnabled()) log.debug("Response from the LibData is null");
      }
      else if (response.getStatus() == Response.Status.OK.getStatusCode())
      {
        if (log.isDebugEnabled()) log.debug("Response from the LibData: received");

        String jsonStr = response.getEntity(String.class);

        JSONObject jsonObject = JSONObject.fromObject(jsonStr);

        libDataResponse = getLibDataResponse(jsonObject);

      }
    }
    catch (Exception libDataEx)
    {
      if (log.isDebugEnabled())  log.debug("Exception with LibData");
    }


    return libDataResponse;
  }

   /**
    * Reads "id" and "computer_name" from the "data" object. A missing field stays unset, and a
    * value of an unexpected type is caught and logged, so the partly filled response is still
    * returned.
    */
   private LibDataResponse getLibDataResponse(JSONObject jsonRequest)
  {
    LibDataResponse libDataResponse = new LibDataResponse();

    try
    {
      // id - libdata user
      // computer_name = machine name
      if (jsonRequest.get("data") != null)
      {
        JSONObject dataObject = (JSONObject) jsonRequest.get("data");

        if (dataObject != null)
        {
          if (dataObject.get("id") != null)
          {
            libDataResponse.setCurrentUserID((String) dataObject.get("id"));
          }
          if (dataObject.get("computer_name") != null)
          {
            libDataResponse.setComputerName((String) dataObject.get("computer_name"));
          }
        }
      }
      log.debug("LibData ID: " + libDataResponse.getCurrentUserID());
    }
    catch (Exception exExtractLibData)
    {
      if (log.isDebugEnabled())  log.debug("Exception when extracting LibData: " + exExtractLibData.toString());
    }

    return libDataResponse;
  }
}
