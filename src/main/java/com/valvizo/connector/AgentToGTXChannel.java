package com.valvizo.connector;

import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.extended.PrintJobRedirectData;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.value.JobArchive;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The channel through which the print agent's threads reach the GTX server: in the server's own
 * process ({@link AgentToGTXInprocessClient}) or over XML-RPC.
 */
public interface AgentToGTXChannel {

    /** Registers the agent of the named print server; null when GTX refuses it. */
    PrintServer registerAgent(String printServerName, PrintSpoolerType printSpoolerType, String osName,
            String osVersion, String javaVersion) throws IOException, XmlRpcException;

    /**
     * Looks up a print server by machine name without registering it.
     */
    PrintServer getPrintServerByName(String machineName) throws IOException, XmlRpcException;

    /** The print server's queues, after storing the agent's driver names when updateFromAgent is set. */
    List<PrintQueue> getPrintQueuesByPrintServer(int printServerKey,
            Map<String, String> printerNameToDriverNameMap, boolean updateFromAgent) throws IOException,
            XmlRpcException;

    /**
     * One queue of the print server, by its queue number.
     */
    PrintQueue getPrintQueue(int printServerKey, int queueNo) throws IOException, XmlRpcException;

    List<PrintJob> getPrintJobs(int printServerKey) throws IOException, XmlRpcException;

    /**
     * Reads among dequeued jobs by job key; getCurrentPrintJobByKey reads current jobs instead.
     */
    PrintJob getDequedPrintJobByKey(int printJobKey) throws IOException, XmlRpcException;

    PrintJob getCurrentPrintJobByKey(int printJobKey) throws IOException, XmlRpcException;

    /**
     * Stores the mobile service account; the in-process client does this in its own unit of work.
     */
    void updateMobileServiceAccount(MobileServiceAccount mobileServiceAccount) throws IOException, XmlRpcException;

    /**
     * Only production accounts of the netZcore cloud service type; the in-process client returns
     * an empty list, never null, when there are none.
     */
    List<MobileServiceAccount> getActiveMobileServiceAccounts(int printServerKey) throws IOException, XmlRpcException;

    /**
     * Claims the spooled job that was printed for a cloud or mobile job for the user it names.
     */
    void updatePrintJobUserName(ZprintJobInfo zJobInfo, PrintServer printServer, int queueNo, String machineSite,
            boolean isCloudPrint, int cloudJobID) throws IOException, XmlRpcException;

    /**
     * The same claim for a job known only by user, file name and pass code. Color is reported as
     * requested so that the color pages found in the job itself decide its price; duplex as off.
     */
    default void updatePrintJobUserName(String userName, String fileName, PrintServer printServer, int queueNo,
            String machineSite, String passCode, boolean isCloudPrint, int cloudJobID)
            throws IOException, XmlRpcException {
        // Only these four fields are set; the rest keep the values of a new ZprintJobInfo.
        ZprintJobInfo jobInfo = new ZprintJobInfo();
        jobInfo.setUserName(userName);
        jobInfo.setFileName(fileName);
        jobInfo.setPassCode(passCode);
        jobInfo.setColor(true);
        // Delegates to the abstract overload, so each implementation's claim logic covers both
        // forms.
        updatePrintJobUserName(jobInfo, printServer, queueNo, machineSite, isCloudPrint, cloudJobID);
    }

    void redirectCurrentPrintJob(PrintJobRedirectData printJobRedirectData) throws IOException, XmlRpcException;

    /**
     * Resets the job to a Print action on its original queue; in the in-process client an unknown
     * key changes nothing.
     */
    void updatePrintJobPreRedirect(int printJobKey) throws IOException, XmlRpcException;

    /**
     * Archive entries of the print server by archive type: New here, Purge and Requeue below.
     */
    List<JobArchive> getNewArchivedList(int printServerKey) throws IOException, XmlRpcException;

    List<JobArchive> getPurgeArchivedList(int printServerKey) throws IOException, XmlRpcException;

    List<JobArchive> getRequeueArchivedList(int printServerKey) throws IOException, XmlRpcException;
}
