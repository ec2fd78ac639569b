/*
 * Answers agent requests by calling the server's data beans and managers directly in the same
 * process, behind the AgentToGTXChannel contract. Registration and activity checks go through the
 * cached AgentToGTX server bean, always using the loopback address as the agent's IP. Lookups and
 * simple updates build a fresh bean or manager per call and rethrow its failure as an IOException
 * carrying only the message. getAccountKey returns null instead, and a few methods do not wrap at
 * all. The multi-step writes (claiming a cloud job, saving a mobile service account, resetting a
 * job before redirect) each run inside a new SqlWorkUnit that is begun, flagged for rollback on
 * any Throwable and always ended.
 */
package com.valvizo.connector;

import com.valvizo.cache.CacheManager;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.DequeuedJobDataBean;
import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.databean.JobArchiveDataBean;
import com.valvizo.databean.MobileServiceDataBean;
import com.valvizo.databean.MobileUserLinkDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.databean.QRuleDataBean;
import com.valvizo.exception.AppException;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.PrintJobRedirectData;
import com.valvizo.pricing.PriceSheetManager;
import com.valvizo.printing.PrintJobManager;
import com.valvizo.printing.PrintManager;
import com.valvizo.printing.PrintQueueManager;
import com.valvizo.printing.PrintServerManager;
import com.valvizo.snmp.SnmpData;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.JobArchiveType;
import com.valvizo.types.MobileServiceType;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.types.QueueType;
import com.valvizo.types.XmlRpcType;
import com.valvizo.value.Account;
import com.valvizo.value.ValviZoUser;
import com.valvizo.value.JobArchive;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.MobileUserLink;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.valvizo.value.QRule;
import com.valvizo.xmlrpc.AgentToGTXServerBean;
import com.branevia.cloudprinting.NetPrintRequest;
import com.zalberia.netzcoreprint.PrintFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state beyond the shared logger, so one instance can serve repeated calls; each
 * method reaches the database only through the objects it creates or fetches.
 */
public class AgentToGTXInprocessClient implements AgentToGTXChannel {

    /**
     * Shared by the unit-of-work methods for debug and cleanup messages; logError writes through a
     * different logger named after the machine.
     */
    private static final Logger log = LoggerFactory.getLogger(AgentToGTXInprocessClient.class);

    public PrintServer registerAgent(String printServerName, PrintSpoolerType printSpoolerType, String osName,
            String osVersion, String javaVersion) throws IOException, XmlRpcException {
        try {
            // The server bean comes from the XML-RPC bean cache keyed by the AgentToGTX type; the
            // cast relies on that entry being an AgentToGTXServerBean.
            AgentToGTXServerBean xmlRpcServerBean = (AgentToGTXServerBean) CacheManager.getXmlRpcServerBeanCache()
                    .getServerBean(XmlRpcType.AgentToGTX);
            // When loopback registration is refused, the method returns null without touching the
            // print server row, and the Java warning is logged only for versions starting with
            // "1.7".
            if (!xmlRpcServerBean.registerIP("127.0.0.1", printServerName)) {
                if (javaVersion.startsWith("1.7"))
                    log.warn(
                            "There are various security vulnerabilities in Java SE 7 and public updates for Java SE 7 ended on April 2015."
                                    + System.getProperty("line.separator")
                                    + "Contact support@printdesk.example to schedule a time to update "
                                    + printServerName + " with the current Java SE version.");
                return null;
            }
            // Reached only after a successful registration; the returned PrintServer reflects the
            // spooler type and version details just stored.
            return new PrintServerManager().updatePrintServerByName(printServerName, printSpoolerType, osName,
                    osVersion, javaVersion);
        } catch (DataAccessException ex) {
            // Only the message survives; the DataAccessException itself is not attached as the
            // cause.
            throw new IOException(ex.getMessage());
        }
    }

    public boolean isAgentRegistered() throws IOException, XmlRpcException {
        AgentToGTXServerBean xmlRpcServerBean = (AgentToGTXServerBean) CacheManager.getXmlRpcServerBeanCache()
                .getServerBean(XmlRpcType.AgentToGTX);
        // Activity is recorded before the registration check, so every call refreshes the loopback
        // entry even when it then reports false.
        xmlRpcServerBean.registerActivity("127.0.0.1");return xmlRpcServerBean.isRegistered("127.0.0.1");
    }

    public PrintServer getPrintServerByName(String machineName) throws IOException, XmlRpcException {
        try {
            return new PrintServerDataBean().getPrintServerByName(machineName);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public List<PrintQueue> getPrintQueuesByPrintServer(int printServerKey,
            Map<String, String> printerNameToDriverNameMap, boolean updateFromAgent) throws IOException,
            XmlRpcException {
        try {
            // Driver names are written first, so the list read on the next line already includes
            // them; with updateFromAgent false the map is not used.
            if (updateFromAgent)
                new PrintQueueManager().updatePrintQueueDriverNames(printServerKey, printerNameToDriverNameMap);
            return new PrintQueueDataBean().getPrintQueues(printServerKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public PrintQueue getPrintQueue(int printServerKey, int queueNo) throws IOException, XmlRpcException {
        try {
            return new PrintQueueDataBean().getPrintQueue(printServerKey, queueNo);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void updateLastStatus(int printServerKey, Map<Integer, Object> queueNoToLastStatusMap) throws IOException,
            XmlRpcException {
        try {
            // The manager both stores the per-queue statuses and sends notifications; the map is
            // keyed by queue number.
            new PrintQueueManager()
                    .updateLastStatiiAndNotify(printServerKey, queueNoToLastStatusMap);return;
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public List<QRule> getQRulesByPrintServer(int printServerKey) throws IOException, XmlRpcException {
        try {
            return new QRuleDataBean().getQRulesByPrintServer(printServerKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public List<PrintJob> getPrintJobs(int printServerKey) throws IOException, XmlRpcException {
        try {
            // Returns only the jobs the bean treats as current for the server, not dequeued ones,
            // which getDequedPrintJobByKey reads separately.
            return new PrintJobDataBean().getCurrentPrintJobs(printServerKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Looks the key up among dequeued jobs, whereas getCurrentPrintJobByKey uses the current-job
     * table for the same kind of key.
     */
    public PrintJob getDequedPrintJobByKey(int printJobKey) throws IOException, XmlRpcException {
        try {
            return new DequeuedJobDataBean().getDequeuedPrintJob(printJobKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public PrintJob getCurrentPrintJobByKey(int printJobKey) throws IOException, XmlRpcException {
        try {
            return new PrintJobDataBean().getCurrentPrintJob(printJobKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public PrintJob getCurrentPrintJob(int printServerKey, int sourceQueueNo, int printJobNo) throws IOException,
            XmlRpcException {
        try {
            return new PrintJobDataBean().getCurrentPrintJob(printServerKey, sourceQueueNo, printJobNo);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void redirectCurrentPrintJob(PrintJobRedirectData printJobRedirectData) throws IOException, XmlRpcException {
        try {
            // The redirect data carries the target; no unit of work is opened here, so the bean
            // manages its own transaction.
            new PrintJobDataBean().redirectCurrentPrintJob(printJobRedirectData);return;
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void releaseLoadBalancePrintJob(int loadBalanceQJobKey) throws IOException, XmlRpcException {
        // The release is attributed to the default admin account; nothing is caught, so failures
        // from PrintManager reach the caller unwrapped.
        PrintManager.getInstance().releaseLoadBalancePrintJob(loadBalanceQJobKey,
                Account.DEFAULT_ADMIN_ACCOUNT_KEY);
    }

    public void dequeueAndArchiveJobs(DequeueJobsContext dequeueJobsContext, int archiveOwnerAccountKey,
            int deleteRequestorAccountKey) throws IOException, XmlRpcException {
        try {
            // Two account keys are passed separately: one owns the archive record, the other is
            // recorded as requesting the delete.
            PrintJobManager.getInstance().dequeueAndArchiveJobs(dequeueJobsContext, archiveOwnerAccountKey,
                    deleteRequestorAccountKey);return;
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public List<PrintJob> processNewPrintJobs(List<PrintJob> printJobsToAddList) throws IOException, XmlRpcException {
        try {
            // Returns the manager's list, which the caller should use rather than its input list.
            return PrintJobManager.getInstance().processNewPrintJobs(printJobsToAddList);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public boolean isLDAPPriceSheetRuleMatch(int queueRuleKey, String userName) throws IOException, XmlRpcException {
        try {
            return new PriceSheetManager().isLDAPPriceSheetRuleMatch(queueRuleKey, userName);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public Map<Integer, SnmpData> getQueueSnmpDataForServer(int printServerKey) throws IOException, XmlRpcException {
        try {
            return new PrintQueueManager().getQueueSnmpDataForServer(printServerKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void notifyPrintJobsRelease(List<PrintJob> printJobList) throws IOException, XmlRpcException {
        try {
            // Catches AppException rather than DataAccessException, so any application failure
            // from the release notification becomes an IOException.
            PrintJobManager.getInstance().notifyPrintJobsRelease(printJobList);return;
        } catch (AppException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void logError(String machineName, String level, String errorMessage) {
        // Every entry is written at info level whatever the level argument says; the level only
        // appears as text inside the brackets.
        LoggerFactory.getLogger(machineName)
                .info('[' + level + " in inprocess Agent channel " + machineName + "] " + errorMessage);
    }

    public MobileServiceAccount getMobileServiceAccount(int accountKey) throws IOException, XmlRpcException {
        try {
            return new MobileServiceDataBean().getMobileServiceAccount(accountKey);
        } catch (DataAccessException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public MobileUserLink getOrCreateMobileUserLink(String mobileUsername) throws IOException, XmlRpcException {
        try {
            // Catches every Throwable, including errors, and turns it into an IOException with the
            // same message.
            return new MobileUserLinkDataBean().getOrCreateMobileUserLink(mobileUsername);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public Integer updateMobileUserLinkForAccountID(int linkKey, String accountID) throws IOException, XmlRpcException {
        try {
            return new MobileUserLinkDataBean().updateMobileUserLinkForAccountID(linkKey, accountID);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public String getAccountId(int accountKey) throws IOException, XmlRpcException {
        try {
            return new AccountDataBean().getAccountID(accountKey);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public Integer getAccountKey(String accountID) throws IOException, XmlRpcException {
        try {
            // A failed lookup and an unknown account ID both give null, so updatePrintJobUserName
            // treats a lookup error as "no account" and falls through to the e-mail path.
            return new AccountDataBean().getAccountKey(accountID);
        } catch (Throwable t) {
        }
        return null;
    }

    public Boolean isDequeuedPrintJob(int printServerKey, int queueNo, long jobNo, DequeueActionType action,
            String docTitle, String userName) throws IOException, XmlRpcException {
        try {
            // The action, title and user name take part in the match along with server, queue and
            // job number.
            return new DequeuedJobDataBean().isDequeuedPrintJob(printServerKey, queueNo, jobNo, action, docTitle,
                    userName);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    /**
     * Claims a cloud or mobile print job for the submitting user inside one new unit of work:
     * looks up the spooled job, relinks it to a mobile user link or ValviZo account, persists it
     * and optionally auto-releases it. Any failure rolls back all database work done through this
     * unit.
     */
    public void updatePrintJobUserName(ZprintJobInfo zJobInfo, PrintServer printServer, int queueNo, String machineSite,
            boolean isCloudPrint, int cloudJobID) throws IOException, XmlRpcException {
        // requiresNew gives this claim its own unit of work; begin must precede every bean built
        // with work, and end in the finally always runs.
        SqlWorkUnit work = SqlWorkUnit.requiresNew();
        try {
            work.begin();
            String fileName = zJobInfo.getFileName();
            String userName = zJobInfo.getUserName();
            log.debug("ZPrintJobInfo for FileName:" + zJobInfo.getFileName() + "|Color:" + zJobInfo.isColor()
                    + "|Duplex:" + zJobInfo.isDuplex() + "|Copies:" + zJobInfo.getCopies() + "|JobID:"
                    + zJobInfo.getJobID());
            NetPrintRequest printReq = new NetPrintRequest();
            printReq.setPrintName(userName);
            printReq.setFileName(fileName);
            printReq.setSiteCode(machineSite);
            printReq.setPassCode(zJobInfo.getPassCode());
            printReq.setColor(zJobInfo.isColor());
            printReq.setDuplex(zJobInfo.isDuplex());
            log.debug("Calling getPrintedJob");
            // The request is looked up by print server key, queue number and cloud job ID; a null
            // result skips the whole claim block.
            PrintJob printJob = PrintFile.getInstance().getPrintedJob(printReq, printServer.getKey(), queueNo,
                    cloudJobID);
            // The claim runs only when the job exists and the caller marked it as a cloud print;
            // otherwise only the debug message below is logged.
            if (printJob != null && isCloudPrint)
                try {
                    // For a positive cloud job ID, every "_CD" and every ".pdf" is removed
                    // anywhere in the name, e.g. "report_CD.pdf" becomes "report"; with an ID of
                    // zero or less the full file name becomes the title.
                    if (cloudJobID > 0) {
                        fileName = fileName.replaceAll("_CD", "");
                        fileName = fileName.replace(".pdf", "");
                    }
                    printJob.setDocumentTitle(fileName);
                    printJob.setClaimedByUser(ClaimedByUserType.ClaimedByneZcorePrint);
                    // Link the mobile user to a ValviZo account by account ID or e-mail when one matches
                    try {
                        MobileUserLink mobile = null;
                        // Tries the submitted user name as an account ID first; this lookup and
                        // getOrCreateMobileUserLink build their beans without the unit of work,
                        // unlike the updateMobileNameWithAccountID calls.
                        Integer acctKey = getAccountKey(userName);
                        // Three cases: an e-mail-style name that is also an account ID, an
                        // e-mail-style name that is not, and a name without "@"; only the first
                        // two can tie the mobile link to an account key.
                        if (userName.contains("@") && acctKey != null) {
                            mobile = (new MobileUserLinkDataBean(work)).updateMobileNameWithAccountID(userName, acctKey
                                    .intValue());
                            printJob.setMobileUserLinkKey(mobile.getKey());
                        } else if (userName.contains("@") && acctKey == null) {
                            // Falls back to matching the name as an e-mail; with no match the job
                            // keeps the submitted name and gets a plain mobile link.
                            Integer newAcctKey = getAccountKeyByEmail(userName);
                            if (newAcctKey == null) {
                                mobile = getOrCreateMobileUserLink(userName);
                                printJob.setMobileUserLinkKey(mobile.getKey());
                            } else {
                                String valvizoUserName = getAccountId(newAcctKey.intValue());
                                printJob.setUserName(valvizoUserName);
                                mobile = (new MobileUserLinkDataBean(work)).updateMobileNameWithAccountID(userName,
                                        newAcctKey.intValue());
                                printJob.setMobileUserLinkKey(mobile.getKey());
                            }
                        } else {
                            // Names without "@" never consult the account tables for linking, even
                            // when acctKey was found above.
                            mobile = getOrCreateMobileUserLink(userName);
                            printJob.setMobileUserLinkKey(mobile.getKey());
                        }
                    } catch (Exception exMobileLink) {
                    }
                    // Any failure while linking is swallowed by the empty catch just above, so the
                    // job is still persisted, possibly without a mobile link key.
                    printJob.setMachineName("ValviZo Cloud");
                    // persist returns the stored job, which replaces the local reference so the
                    // queue lookup and release below use the saved state.
                    printJob = (new PrintJobDataBean(work)).persist(printJob);
                    if (log.isDebugEnabled())
                        log.debug("Job was claimed by ValviZo Cloud");
                } catch (Exception exMobile) {
                    if (log.isDebugEnabled())
                        log.debug("Exception when trying to claim by ValviZo Cloud: " + exMobile.toString());
                    // A claim that could not be stored is neither released nor committed.
                    throw exMobile;
                }
            else
                log.debug("Couldn't find the PrintJob for CloudPrintJob: " + cloudJobID);
            // This runs even when the claim block above was skipped, so printJob may be
            // null here; the resulting exception is caught below, rolls back the unit of work and
            // surfaces as an IOException.
            PrintQueue virtualQueue = (new PrintQueueDataBean(work)).getPrintQueue(printJob.getPrintServerKey(),
                    printJob.getQueueNo());
            // Auto-release applies only to cloud jobs on a virtual printer queue with KM
            // auto-release set, and only when the job's user name still equals the submitted name;
            // a job re-attributed to a ValviZo account ID above is therefore not released here.
            if (isCloudPrint && virtualQueue.isKmAutoRelease() &&
                    virtualQueue.getQueueType().equals(QueueType.VirtualPrinter) &&
                    printJob.getUserName().equals(userName))
                try {
                    // A single-job list is handed to releaseJobs with a null second argument.
                    List<PrintJob> prinJobList = new ArrayList<PrintJob>();
                    prinJobList.add(printJob);
                    // A release failure is swallowed, so the claim already persisted in this unit
                    // of work is not rolled back because of it.
                    PrintManager.getInstance().releaseJobs(prinJobList, null);
                } catch (Exception exAutoRelease) {
                }
        } catch (Throwable t) {
            // Flags the unit for rollback instead of rolling back here; the rollback itself
            // happens in end() inside the finally.
            work.rollbackOnEnd();
            throw new IOException(t.getMessage());
        } finally {
            try {
                // A failure in end is only logged, so it cannot replace the IOException already
                // thrown from the catch block.
                work.end();
            } catch (Exception ex) {
                log.error("Error releasing database connection in updatePrintJobUserName", ex);
            }
        }
    }

    public void updateMobileServiceAccount(MobileServiceAccount mobileServiceAccount) throws IOException,
            XmlRpcException {
        // Same unit-of-work pattern as updatePrintJobUserName: persist joins the unit, and any
        // Throwable flags rollback before the IOException is thrown.
        SqlWorkUnit work = SqlWorkUnit.requiresNew();
        try {
            work.begin();
            (new MobileServiceDataBean(work)).persist(mobileServiceAccount);
        } catch (Throwable t) {
            work.rollbackOnEnd();
            throw new IOException(t.getMessage());
        } finally {
            try {
                work.end();
            } catch (Exception ex) {
                log.error("Error releasing database connection in updateMobileServiceAccount", ex);
            }
        }
    }

    public List<MobileServiceAccount> getActiveMobileServiceAccounts(int printServerKey) throws IOException,
            XmlRpcException {
        try {
            List<MobileServiceAccount> mobileAccounts = (new MobileServiceDataBean())
                    .getAllMobileServiceForServer(printServerKey);
            List<MobileServiceAccount> activeMobileAccounts = new ArrayList<MobileServiceAccount>();
            // A null or empty result from the bean gives an empty list, never null.
            if (mobileAccounts == null || mobileAccounts.size() == 0)
                return activeMobileAccounts;
            for (MobileServiceAccount mobileAccount : mobileAccounts) {
                // An account is kept only when it is a production account and its service type is
                // the cloud service type; e.g. of three accounts where one is non-production, one
                // another type and one qualifies, only the third is returned.
                if (mobileAccount.isProd() &&
                        mobileAccount.getMobileServiceType().equals(MobileServiceType.netZcoreCloudService))
                    activeMobileAccounts.add(mobileAccount);
            }
            return activeMobileAccounts;
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public String getAccountEmail(int accountKey) throws IOException, XmlRpcException {
        try {
            // Only an active user counts; with none, null is returned rather than an exception.
            ValviZoUser user = (new ValviZoUserDataBean()).getActiveUserByAccountKey(accountKey);
            if (user == null)
                return null;
            return user.getEmail();
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public Integer getAccountKeyByEmail(String email) throws IOException, XmlRpcException {
        try {
            // Returns null when no user has this e-mail; a user's key is its account key, which the
            // caller in updatePrintJobUserName takes it for.
            ValviZoUser user = (new ValviZoUserDataBean()).getUserByEmail(email);
            if (user == null)
                return null;
            return user.getKey();
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public void updatePrintJobPreRedirect(int printJobKey) throws IOException, XmlRpcException {
        SqlWorkUnit work = SqlWorkUnit.requiresNew();
        try {
            work.begin();
            PrintJobDataBean printJobBean = new PrintJobDataBean(work);
            // A missing job is a no-op: the unit still begins and ends, but nothing is persisted.
            PrintJob job = printJobBean.getPrintJob(printJobKey);
            if (job != null) {
                // Undoes a redirect in preparation: the dequeue action goes back to Print and the
                // queue number back to the job's original queue before the job is saved in this
                // unit of work.
                job.setDequeAction(DequeueActionType.Print);
                job.setQueueNo(job.getOriginalQueueNo());
                job = printJobBean.persist(job);
            }
        } catch (Throwable t) {
            work.rollbackOnEnd();
            throw new IOException(t.getMessage());
        } finally {
            try {
                work.end();
            } catch (Exception ex) {
                log.error("Error releasing database connection in updatePrintJobPreRedirect", ex);
            }
        }

    }

    public List<JobArchive> getRequeueArchivedList(int printServerKey) throws IOException, XmlRpcException {
        try {
            // The three archive lists differ only in the JobArchiveType filter: Requeue here, then
            // Purge and New below.
            return (new JobArchiveDataBean()).getAllJobArchives(printServerKey, JobArchiveType.Requeue);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public List<JobArchive> getPurgeArchivedList(int printServerKey) throws IOException, XmlRpcException {
        try {
            // Same query as getRequeueArchivedList, filtered to Purge archives for the server.
            return (new JobArchiveDataBean()).getAllJobArchives(printServerKey, JobArchiveType.Purge);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public List<JobArchive> getNewArchivedList(int printServerKey) throws IOException, XmlRpcException {
        try {
            // Same query again with the New archive type; any Throwable becomes an IOException
            // holding only its message.
            return (new JobArchiveDataBean()).getAllJobArchives(printServerKey, JobArchiveType.New);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }
}
