package com.valvizo.xmlrpc;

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
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.Price;
import com.valvizo.extended.PrintJobRedirectData;
import com.valvizo.pricing.PriceSheetManager;
import com.valvizo.printing.PrintJobManager;
import com.valvizo.printing.PrintManager;
import com.valvizo.printing.PrintQueueManager;
import com.valvizo.printing.PrintServerManager;
import com.valvizo.security.crypto.RC4;
import com.valvizo.snmp.SnmpData;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.JobArchiveType;
import com.valvizo.types.MobileServiceType;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.types.QueueType;
import com.valvizo.types.XmlRpcType;
import com.valvizo.util.StrUtil;
import com.valvizo.value.Account;
import com.valvizo.value.ValviZoUser;
import com.valvizo.value.JobArchive;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.MobileUserLink;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.valvizo.value.QRule;
import com.branevia.cloudprinting.NetPrintRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ValviZo XML-RPC server bean from Agents to GTX.
 */
public class AgentToGTXServerBean extends BaseGTXXmlRpcServerBean {
	
	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(AgentToGTXServerBean.class);

	/** used to convert minutes into mili seconds */
	private static final int millisInMinute = 60000;
	
	/**
	 * Constructor.
	 */
	public AgentToGTXServerBean() {
		// Clients call these methods as "AgentToGTX.<name>", using the XmlRpcType name as the
		// prefix. Methods of this bean that are not listed here are not added as public.
		setXmlRpcType(XmlRpcType.AgentToGTX);
		addPublicMethod("registerAgent");
		addPublicMethod("isAgentRegistered");
		addPublicMethod("logError");
		addPublicMethod("getMobileServiceAccount");
		addPublicMethod("getActiveMobileServiceAccounts");
		addPublicMethod("updateMobileServiceAccount");
		addPublicMethod("updatePrintJobUserName");
		addPublicMethod("getRequeueArchivedList");
		addPublicMethod("getPurgeArchivedList");
		addPublicMethod("getNewArchivedList");
		addPublicMethod("getPrintJobs");
		addPublicMethod("updateLastStatus");
		addPublicMethod("getPrintQueue");
		addPublicMethod("getCurrentPrintJob");
		addPublicMethod("dequeueAndArchiveJobs");
		addPublicMethod("getOrCreateMobileUserLink");
		addPublicMethod("getAccountId");
		addPublicMethod("getAccountKey");
        addPublicMethod("getQueueSnmpDataForServer");
 	}

	/**
	 * Register Agent.
	 *
	 * @param byteServerName Server Name.
	 * @param byteSpoolerType Print Spooler Type.
	 * @param byteOsName Operating System Name.
	 * @param byteOsVersion Operating System Version.
	 * @param byteJavaVersion Java Version.
	 * @param ip IP Address.
	 * @return Serialized PrintServer, null if invalid or unregistered server.
	 */
	public byte[] registerAgent(byte[] byteServerName, byte[] byteSpoolerType, byte[] byteOsName, byte[]byteOsVersion, byte[] byteJavaVersion, String ip) 
		throws IOException, DataAccessException {

		// Stays null when the IP cannot be registered or any step throws. The agent gets a packed
		// null in both cases, never an exception.
		PrintServer printServer = null;

		try {
			String printServerName = (String) unpackObject(byteServerName);
			PrintSpoolerType spoolerType = (PrintSpoolerType) unpackObject(byteSpoolerType);
			String osName = (String) unpackObject(byteOsName);
			String osVersion = (String) unpackObject(byteOsVersion);
			String javaVersion = (String) unpackObject(byteJavaVersion);
			// This only logs a warning, and registration goes on. A null Java version throws here,
			// and the catch turns that into a null answer.
			if ( javaVersion.startsWith("1.7") )
				log.warn("There are various security vulnerabilities in Java SE 7 and public updates for Java SE 7 ended on April 2015." + System.getProperty("line.separator")
						+ "Contact support@vendor.example to schedule a time to update " + printServerName + " with the current Java SE version.");
					
			// The server record is updated only after the IP registers.
			if (registerIP(ip, printServerName)) {
				printServer = new PrintServerManager().updatePrintServerByName(printServerName, spoolerType, osName, osVersion, javaVersion);
			}
			
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}

		return packObject(printServer);
	}

	/**
	 * Is Registered.
	 *
	 * @param ip IP Address.
	 * @return Boolean status of IP registered.
	 */
	public byte[] isAgentRegistered(String ip) throws IOException {

		// The IP is taken as the caller passes it.
		return packObject(isRegistered(ip));
	}

	/**
	 * Get a print server by name.
	 *
	 * @param byteServerName Server Name.
	 * @return Serialized PrintServer object.
	 */
	public byte[] getPrintServerByName(byte[] byteServerName) throws IOException, DataAccessException {

		PrintServer printServer = null;

		try {
			String serverName = (String) unpackObject(byteServerName);
			printServer = new PrintServerDataBean().getPrintServerByName(serverName);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}

		return packObject(printServer);
	}

	/**
	 * Get print queues by print server.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @param bytePrinterNameToDriverNameMap Printer names to driver names map.
	 * @param byteUpdateFromAgent True - instruct server to update driver names first.
	 * @return Serialized array of PrintQueue objects.
	 */
	public byte[] getPrintQueuesByPrintServer(
		byte[] bytePrintServerKey,
		byte[] bytePrinterNameToDriverNameMap,
		byte[] byteUpdateFromAgent
	) throws IOException, DataAccessException {

		List<PrintQueue> queuesList = null;

		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			Map<String, String> printerNameToDriverNameMap = (Map<String, String>) unpackObject(bytePrinterNameToDriverNameMap);
			Boolean updateFromAgent = (Boolean) unpackObject(byteUpdateFromAgent);

			// Driver names are updated before the queues are read, so the returned list carries
			// the new names. A null flag throws on unboxing and yields a null answer.
			if (updateFromAgent) {
				new PrintQueueManager().updatePrintQueueDriverNames(printServerKey, printerNameToDriverNameMap);
			}

			queuesList = new PrintQueueDataBean().getPrintQueues(printServerKey);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}

		return packObject(queuesList);
	}

	/**
	 * Get a single print queue.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @param bytePrintQueueNo Queue number associated with server.
	 * @return PrintQueue object.
	 */
	public byte[] getPrintQueue(byte[] bytePrintServerKey, byte[] bytePrintQueueNo) throws IOException, DataAccessException {
		PrintQueue printQueue = null;
		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			Integer printQueueNo = (Integer) unpackObject(bytePrintQueueNo);
			printQueue = new PrintQueueDataBean().getPrintQueue(printServerKey, printQueueNo);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printQueue);
	}

	/**
	 * Update the last status of the queues of a print server and notify.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @param byteQueueNoToLastStatusMap Queue number to last status map.
	 * @return Serialized null.
	 */
	public byte[] updateLastStatus(byte[] bytePrintServerKey, byte[] byteQueueNoToLastStatusMap) throws IOException, DataAccessException {
		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			Map<Integer, Object> queueNoToLastStatusMap = (Map<Integer, Object>) unpackObject(byteQueueNoToLastStatusMap);
			new PrintQueueManager().updateLastStatiiAndNotify(printServerKey, queueNoToLastStatusMap);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		// The answer is the same whether or not the update succeeded, so the agent cannot tell the
		// two apart.
		return nullVoid();
	}

	/**
	 * Get qrules by print server.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @return Serialized array of QRules objects.
	 */
	public byte[] getQRulesByPrintServer(byte[] bytePrintServerKey) throws IOException, DataAccessException {
		List<QRule> qRules = null;
		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			qRules = new QRuleDataBean().getQRulesByPrintServer(printServerKey);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(qRules);
	}

	/**
	 * Get print job by print server.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @return Serialized array of PrintJobs objects.
	 */
	public byte[] getPrintJobs(byte[] bytePrintServerKey) throws IOException, DataAccessException {
		List<PrintJob> printJobs = null;
		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			printJobs = new PrintJobDataBean().getCurrentPrintJobs(printServerKey);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printJobs);
	}

	/**
	 * Get dequeued print job by print job key.
	 *
	 * @param bytePrintJobKey Dequeued PrintJob Key.
	 * @return Serialized PrintJob Object.
	 */
	public byte[] getDequedPrintJobByKey(byte[] bytePrintJobKey) throws IOException, DataAccessException {
		PrintJob printJob = null;
		try {
			Integer printJobKey = (Integer) unpackObject(bytePrintJobKey);
			printJob = new DequeuedJobDataBean().getDequeuedPrintJob(printJobKey);
		} catch (Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printJob);
	}

	/**
	 * Get Current Print Job By Key.
	 *
	 * @param bytePrintJobKey PrintJob Key.
	 * @return Serialized PrintJob object.
	 */
	public byte[] getCurrentPrintJobByKey(byte[] bytePrintJobKey) throws IOException, DataAccessException {
		PrintJob printJob = null;
		try {
			Integer printJobKey = (Integer) unpackObject(bytePrintJobKey);
			printJob = new PrintJobDataBean().getCurrentPrintJob(printJobKey);
		} catch (Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printJob);
	}

	/**
	 * Get Current Print Job.
	 *
	 * @param bytePrintServerKey Server Key.
	 * @param bytePrintQueueKey Queue number associated with server.
	 * @param bytePrintJobNo Job number associated with queue on server.
	 * @return Serialized PrintJob object.
	 */
	public byte[] getCurrentPrintJob(byte[] bytePrintServerKey, byte[] bytePrintQueueKey, byte[] bytePrintJobNo) throws IOException, DataAccessException {
		PrintJob printJob = null;
		try {
			Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);
			Integer printQueueKey = (Integer) unpackObject(bytePrintQueueKey);
			Integer printJobNo = (Integer) unpackObject(bytePrintJobNo);
			printJob = new PrintJobDataBean().getCurrentPrintJob(printServerKey, printQueueKey, printJobNo);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printJob);
	}

	/**
	 * Redirect Current Print Job.
	 *
	 * @param bytePrintJobRedirectData Serialized PrintJobRedirectData object.
	 * @return Serialized null.
	 */
	public byte[] redirectCurrentPrintJob(byte[] bytePrintJobRedirectData) throws IOException, DataAccessException {
		try {
			PrintJobRedirectData printJobRedirectData = (PrintJobRedirectData) unpackObject(bytePrintJobRedirectData);
			new PrintJobDataBean().redirectCurrentPrintJob(printJobRedirectData);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return nullVoid();
	}

	/**
	 * Release Load Balance Print Job.
	 *
	 * @param bytePrintJobKey Serialized PrintJob Key object.
	 */
	public byte[] releaseLoadBalancePrintJob(byte[] bytePrintJobKey) throws IOException, DataAccessException {
		try {
			Integer printJobKey = (Integer) unpackObject(bytePrintJobKey);
			// The release is done as the default admin account.
			PrintManager.getInstance().releaseLoadBalancePrintJob(printJobKey, Account.DEFAULT_ADMIN_ACCOUNT_KEY);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return nullVoid();
	}

	/**
	 * Dequeue And Archive Jobs.
	 *
	 * @param byteDequeueJobsContext Serialized DequeueJobsContext object.
	 */
	public byte[] dequeueAndArchiveJobs(byte[] byteDequeueJobsContext, byte[] bytePointOfSaleAccountKey, byte[] byteDequeuedAccountKey) throws IOException, DataAccessException {
		DequeueJobsContext dequeueJobsContext = null;
		try {
			dequeueJobsContext = (DequeueJobsContext) unpackObject(byteDequeueJobsContext);
			// The two keys are unpacked in the opposite order to the parameters. Each must unpack
			// to an int.
			int dequeuedAccountKey = unpackInt(byteDequeuedAccountKey);
			int pointOfSaleAccountKey = unpackInt(bytePointOfSaleAccountKey);
			PrintJobManager.getInstance().dequeueAndArchiveJobs(dequeueJobsContext, pointOfSaleAccountKey, dequeuedAccountKey);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return nullVoid();
	}

	/**
	 * Process New Print Jobs.
	 *
	 * @param bytePrintJobObjects Serialized Print Job List.
	 * @return Serialized PrintJob List.
	 */
	public byte[] processNewPrintJobs(byte[] bytePrintJobObjects) throws IOException, DataAccessException {
		List<PrintJob> printJobsAddedList = null;
		try {
			List<PrintJob> printJobsToAddList = (List<PrintJob>) unpackObject(bytePrintJobObjects);
			printJobsAddedList = PrintJobManager.getInstance().processNewPrintJobs(printJobsToAddList);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(printJobsAddedList);
	}

	/**
	 * Is LDAP PriceSheetRule Match
	 *
	 * @param byteQueueRuleKey Serialized QueueRule Key.
	 * @param byteUserName Serialized LDAP userName.
	 * @return serialized result
	 */
	public byte[] isLDAPPriceSheetRuleMatch(byte[] byteQueueRuleKey, byte[] byteUserName) throws IOException, DataAccessException {
		// Defaults to false, so a failed lookup answers false rather than null.
		Boolean isMatchObject = Boolean.FALSE;
		try {
			Integer queueRuleKey = (Integer) unpackObject(byteQueueRuleKey);
			String userName = (String) unpackObject(byteUserName);
			isMatchObject = new PriceSheetManager().isLDAPPriceSheetRuleMatch(queueRuleKey, userName);
		}
		catch(Throwable thrown) {
			logExceptionsIOData(thrown);
		}
		return packObject(isMatchObject);
	}
        
	/**
		 * Get queue and SnmpData by print server
		 *
		 * @param bytePrintServerKey Server Key.
		 * @return Map<Integer, SnmpData> object
		 */
		public byte[] getQueueSnmpDataForServer(byte[] bytePrintServerKey) throws IOException, DataAccessException {
			Map<Integer, SnmpData> queueSnmpMap = null;
			try {
				Integer printServerKey = (Integer) unpackObject(bytePrintServerKey);

				queueSnmpMap = new PrintQueueManager().getQueueSnmpDataForServer(printServerKey);
			}
			catch(Throwable thrown) {
				logExceptionsIOData(thrown);
			}
			return packObject(queueSnmpMap);
		}


	/**
	 * Notify Print Jobs Release.
	 *
	 * @param printJobListBytes Serialized print job list.
	 * @return Serialized null object.
	 */
	public byte[] notifyPrintJobsRelease(byte[] printJobListBytes) throws IOException, DataAccessException {
		try {
			PrintJobManager.getInstance().notifyPrintJobsRelease((List<PrintJob>) unpackObject(printJobListBytes));
		}
		catch(Throwable throwable) {
			logExceptionsIOData(throwable);
		}

		return packObject(new XmlRpcNullObject());
	}
	
	/**
	 * Get a mobile service account.
	 *
	 * @param accountKey Int id of ValviZo account
	 * @return MobileServiceAccount object
	 */
	public byte []getMobileServiceAccount(byte[] accountKey) throws IOException, DataAccessException {
		
		MobileServiceAccount mobileServiceAccount = null;
		try{
			int key = unpackInt(accountKey);
			mobileServiceAccount = new MobileServiceDataBean().getMobileServiceAccount(key);
		}
		catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(mobileServiceAccount);
	}

	/**
	 * Get a single mobile user link.
	 *
	 * @param mobileUsername String id of MobileUserLink username
	 * @return MobileUserLink object
	 */
	public byte[] getMobileUserLink(byte[] mobileUsername) throws IOException, DataAccessException {

		MobileUserLink mobileUserLink = null;
		try {
			String username = (String) unpackObject(mobileUsername);
			mobileUserLink = new MobileUserLinkDataBean().getMobileUserLink(username);
		} catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(mobileUserLink);
	}

	/**
	 * Get a or create mobile user link.
	 *
	 * @param mobileUsername String id of MobileUserLink username
	 * @return MobileUserLink object
	 */
	public byte[] getOrCreateMobileUserLink(byte[] mobileUsername) throws IOException, DataAccessException {

		MobileUserLink mobileUserLink = null;
		try {
			String username = (String) unpackObject(mobileUsername);
			mobileUserLink = new MobileUserLinkDataBean().getOrCreateMobileUserLink(username);
		} catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(mobileUserLink);
	}

	/**
	 * Update a MobileUserLink with an account ID.
	 *
	 * @param linkKey Int id of MobileUserLink key
	 * @param accountId String id of user account ID
	 * @return MobileUserLink Key (updated) object
	 */
	public byte[] updateMobileUserLinkForAccountID(byte[] linkKey, byte[] accountId) throws IOException, DataAccessException {

		Integer userLinkKey = null;
		try {
			int link = unpackInt(linkKey);
			String account = (String) unpackObject(accountId);
			userLinkKey = new MobileUserLinkDataBean().updateMobileUserLinkForAccountID(link,account);
		} catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(userLinkKey);
	}

	/**
	 * Get a account string ID for an int account key.
	 *
	 * @param accountKey Int id of ValviZo account key
	 * @return String account ID
	 */
	public byte[] getAccountId(byte[] accountKey) throws IOException, DataAccessException {

		String accountId = null;
		try {
			int intAccountKey = unpackInt(accountKey);
			accountId = new AccountDataBean().getAccountID(intAccountKey);
		} catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(accountId);
	}

	/**
	 * Get a account int key for an accountID.
	 *
	 * @param accountId String id of ValviZo account ID
	 * @return Account Key object
	 */
	public byte[] getAccountKey(byte[] accountId) throws IOException, DataAccessException {

		Integer accountKey = null;
		try {
			String account = (String) unpackObject(accountId);
			accountKey = new AccountDataBean().getAccountKey(account);
		} catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(accountKey);
	}
	/**
	 * Is Dequeued Print Job.
	 *
	 * @param printServerKeyB PrintServer Key.
	 * @param queueNoB PrintQueue number.
	 * @param jobIdB Print Job Id.
	 * @param printTypeB Print Job Type.
	 * @param documentTitleB Document title.
	 * @param userNameB Print Job user name.
	 * @return boolean whether job was dequeued or not.
	 */
	public byte[] isDequeuedPrintJob(byte[] printServerKeyB, byte[] queueNoB, byte[] jobIdB, byte[] printTypeB, byte[] documentTitleB, byte[] userNameB) throws IOException, DataAccessException {
		// Stays false when any argument fails to unpack or the lookup throws.
		Boolean dequeue = false;
		try {
			int printServerKey = (Integer)unpackObject(printServerKeyB);
			int queueNo = (Integer)unpackObject(queueNoB);
			// The job ID arrives as an Integer and is widened to long. Any other type fails the
			// cast and the answer stays false.
			long jobId = (long)(Integer)unpackObject(jobIdB);
			DequeueActionType printType = (DequeueActionType)unpackObject(printTypeB);
			String documentTitle = (String)unpackObject(documentTitleB);
			String userName = (String)unpackObject(userNameB);
			dequeue = new DequeuedJobDataBean().isDequeuedPrintJob(printServerKey, queueNo, jobId, printType, documentTitle, userName);

		}
		catch(Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(dequeue);
	}
        
	/**
	 * Return a list of only production ZCloud mobile services for the given key.
	 *
	 * @param accountKeyB key passed to the mobile service lookup
	 * @return List<MobileServiceAccount> serialized, could be empty list
	 */
	public byte [] getActiveMobileServiceAccounts(byte[] accountKeyB ) throws IOException, DataAccessException{

		// Never null: the list is empty when nothing matches or the lookup fails. Only production
		// accounts of the netZcoreCloudService type are kept.
		List<MobileServiceAccount> zCloudConnectors = new ArrayList();
		try{
			int key = unpackInt(accountKeyB);
			List<MobileServiceAccount> allConnectors = new MobileServiceDataBean().getAllMobileServiceForServer(key);
			for(MobileServiceAccount account : allConnectors ){
				if(account.isProd() && account.getMobileServiceType().equals(MobileServiceType.netZcoreCloudService)){
					zCloudConnectors.add(account);

				}
			}		
		}
		catch (Throwable thrown) {
			logExceptionsIO(thrown);
		}
		return packObject(zCloudConnectors);			
	}

	/**
	 * Update a MobileServiceAccount
	 *
	 * @param mServiceB serialized MobileServiceAccount
	 * @return Serialized null.
	 */
	public byte []updateMobileServiceAccount(byte[] mServiceB) throws IOException, DataAccessException {
		
		// Uses its own work unit. A failure marks it for rollback, and end() always runs. A
		// failure in end() is only logged.
		SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
		
		try {
			workUnit.begin();
			MobileServiceAccount mobileServiceAccount = (MobileServiceAccount)unpackObject(mServiceB);
			new MobileServiceDataBean(workUnit).persist(mobileServiceAccount);
		}
		catch(Throwable thrown) {
			
			workUnit.rollbackOnEnd();
			logExceptionsIOData(thrown);
		}
		finally {
			try {
				workUnit.end();
			}
			catch(Exception endExc) {
				log.error("Error releasing database connection in updateMobileServiceAccount", endExc);
			}
		}
		return nullVoid();
	}
        
		/**
		 * Get print job after print was completed Claimed by Virtual Printer
		 *
		 * @param fileName
		 * @return the matching print job, or null if none was found
		 */
		public PrintJob getPrintedPrintJob(String fileName, int cloudJobID, int printServerKey,int queueNo)
		{
	        // Polls at most 180 times, 2000 ms apart: 180 × 2 s = 360 s, about six minutes, plus
	        // query time. Returns the first match, or null when none turns up or anything throws,
	        // interruption included.
	        PrintJob printedJob = null;

			try{
				log.debug("getPrintedPrintJob: CloudPrintJobID:" + cloudJobID + "|FileName:" + fileName);

	            // wait until the print job is in queue to update
	            int cloudPrintingTimer = 2000;
                // Used only in the debug log.
                int matchedJobKey = 0;
                boolean gotMatchingJob = false;
               
                final int counterMaxValue = 180;
                int counter = 0;
                PrintJobDataBean pjb = new PrintJobDataBean();
                ListStringData listStringData = null;

                // Removing the extension from the file name.
                String fileBaseName = fileName.substring(0,fileName.lastIndexOf("."));
                
                // A file name without a dot makes substring throw before this loop, so the method
                // returns null without polling.
                while(!gotMatchingJob && counter < counterMaxValue){
	                counter++;
	                List<PrintJob> printJobList = pjb.getNewCloudPrintJobs(printServerKey, queueNo);
	                
	                if(printJobList != null && printJobList.size() > 0){
	                	for(PrintJob printJob : printJobList){
	                	
	                		log.debug("PrintJobKey:" + printJob.getKey() + "|MachineName:" + printJob.getMachineName() + "|DocName:" + printJob.getDocumentTitle() +"|PrintServer:" +printServerKey+ "PrintQueue:" +queueNo);
	                		
	                		if(printJob.getDocumentTitle() != null){
	                			String docTitle = printJob.getDocumentTitle();

								// The document title of the job carries the Cloud Job ID.
								if(docTitle.equals(Integer.toString(cloudJobID) + "_.pdf")){
	                				matchedJobKey = printJob.getKey();
									printedJob = printJob;
	                				gotMatchingJob = true;
	                				break;
	                			}
	                		}
	                	}
	                }
				
	                if(!gotMatchingJob){
	                	Thread.sleep(cloudPrintingTimer);
	                }
                }
                
                if(log.isDebugEnabled()){
                	if(matchedJobKey > 0 && printedJob != null)
                		log.debug("Completed sending " + fileName + " to the printer and the ID is " + matchedJobKey + " for CloudPrintJob: " + cloudJobID);
                	else
	                	log.debug("Unable to complete sending " + fileName + " to the printer for CloudPrintJob: " + cloudJobID);
                }
			}
			catch(Exception ex){
				if(log.isDebugEnabled())
					log.debug("Exception in getPrintedPrintJob: " + ex.toString());
			}
				
			return printedJob;
		}
	    
		/**
	    * Check if given print job is older than five minutes.
	    *
	    * @param printJob
	    * @return True if print job is older than 5 minutes.
	    */
		private boolean olderThanFiveMinutes(final PrintJob printJob) {
		    boolean olderJob = false;
		    try {
		        final Timestamp submitted = printJob.getSubmitted();
		        final int expireTime = 5;
		        // 5 × 60000 = 300000 ms. A job submitted more than 300 s ago counts as older. A
		        // null submit time throws, and the answer stays false.
		        if (submitted.before(new Date(new Date().getTime() - expireTime * millisInMinute))) {
		            olderJob = true;
		        }
		    }
		    catch (Exception exception) { }
		    return olderJob;
		}
		
		/**
		 * Update Print Job User Info based on NetPrint Request
		 *
		 * @param printedJob
		 * @return PrintJob
		 */
		public PrintJob updatePrintJobUserInfo(PrintJob printedJob, String siteCode, String printName,
											   String passCode, String fileName, String pageRage, int cloudPrintJobID)
		{
			// Uses its own work unit. printedJob must not be null, since the check after the
			// finally block reads it outside the catch.
			SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
			
			try{
				workUnit.begin();
				
				log.debug("updatePrintJobUserInfo: PrintName:" + printName + "|FileName:" + fileName + "|PrintJobID:" + printedJob.getKey());
				
	            PrintJobDataBean printJobDataBean = new PrintJobDataBean(workUnit);
	            ValviZoUserDataBean valviZoUserDataBean = new ValviZoUserDataBean(workUnit);
	            
	            ValviZoUser valviZoUser = null;
	            
	            // With the "chromebook" site code the title is the file name without ".pdf", so
	            // "report.pdf" becomes "report". Otherwise it is the full file name, with "-CD"
	            // added when cloud printing is on.
	            if(siteCode != null && "chromebook".equalsIgnoreCase(siteCode)){
	            	printedJob.setDocumentTitle(fileName.replace(".pdf", ""));
	            }
	            else{
					if(SystemProperties.getInstance().isCloudPrinting())
	                	printedJob.setDocumentTitle(fileName + "-CD");
	                else 
	                	printedJob.setDocumentTitle(fileName);
	            }

	            printedJob.setSiteCode(siteCode);
	            printedJob.setPageRange(pageRage);
	            // The pass code is RC4-encoded with the configured key, both for the lookup and
	            // for the stored password. With no pass code the user is looked up by account ID
	            // alone.
	            if(!StrUtil.isEmpty(passCode))
	            	valviZoUser = valviZoUserDataBean.getUserByAccountIDAndPassword(printName, RC4.encode(passCode, SystemProperties.getInstance().getSm7EncryptionKey()));
	            else
	            	valviZoUser = valviZoUserDataBean.getUserByAccountID(printName);

	            // Both branches mark the job ClaimedBySystem and store the cloud job ID as its
	            // reference number. Only a known user also gets the ValviZo user name set.
	            if(valviZoUser != null){
	            	printedJob.setNotifyName(printName);
	            	printedJob.setUserName(printName);
	            	printedJob.setValviZoUsername(printName);
	            	if(!StrUtil.isEmpty(passCode))
	            		printedJob.setPasswd(RC4.encode(passCode,SystemProperties.getInstance().getSm7EncryptionKey()));
	            	printedJob.setClaimedByUser(ClaimedByUserType.ClaimedBySystem);
	            	printedJob.setRefNo(Integer.toString(cloudPrintJobID));
	            	printedJob = printJobDataBean.persist(printedJob);
	            }
	            else{
	            	if(!StrUtil.isEmpty(passCode))
	            		printedJob.setPasswd(RC4.encode(passCode,SystemProperties.getInstance().getSm7EncryptionKey()));
	            	printedJob.setUserName(printName);
					printedJob.setNotifyName(printName);
	            	printedJob.setClaimedByUser(ClaimedByUserType.ClaimedBySystem);
	            	printedJob.setRefNo(Integer.toString(cloudPrintJobID));
	            	printedJob = printJobDataBean.persist(printedJob);
	            }
	            
			}
			catch(Exception e){
				
				// On failure the job returned is the one held in memory, carrying any changes
				// already made.
				workUnit.rollbackOnEnd();
				
				if(log.isDebugEnabled())
					log.debug("Exception: " + e.toString());
			}
			finally{

				try {
					workUnit.end();
				}
				catch(Exception endExc) {
					log.error("Error releasing database connection in updatePrintJobUserInfo", endExc);
				}
			}
			
			// This only decides which message is logged.
			if(!StrUtil.isEmpty(printName) && 
				!StrUtil.isEmpty(printedJob.getUserName()) && 
				printName.equalsIgnoreCase(printedJob.getUserName())){
				
				log.debug("UpdatedPrintJobUserInfo UserName: " + printedJob.getUserName() + " for PrintJobID:" + printedJob.getKey());
			}
			else
           		log.debug("NotUpdatedPrintJobUserInfo UserName: " + printedJob.getUserName());
			
            return printedJob;
		}
		
		/**
		 * Find Printed Job for neZcorePrint Request
		 *
		 * @param netPrintRequest, fileName, CloudPrintJobID
		 * @return PrintJob
		 */
		public PrintJob getPrintedJob(NetPrintRequest netPrintRequest, int cloudJobID, int printServerKey,int queueNo){
			
			PrintJob printedJob = null;
			
			// This work unit stays open while getPrintedPrintJob polls, which can take up to about
			// six minutes. updatePrintJobUserInfo works in a unit of its own.
			SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
			
			try {
				
				workUnit.begin();
				
				log.debug("NetPrint Request for FileName:" + netPrintRequest.getFileName() + "|Color:" + netPrintRequest.isColor() + "|Duplex:" + netPrintRequest.isDuplex());
				
				log.debug("Calling getPrintedPrintJob");
				
            	printedJob = getPrintedPrintJob(netPrintRequest.getFileName(), cloudJobID, printServerKey,queueNo);
            	
                if(printedJob != null ){
                	log.debug("Found Printed Job: " + printedJob.getKey() + "|FileName:" + printedJob.getDocumentTitle() + "|CloudPrintJob:" + cloudJobID);
                	
                	// Set the user name, notify name and password of the job from the request.
                	printedJob = updatePrintJobUserInfo(printedJob, netPrintRequest.getSiteCode(), netPrintRequest.getPrintName(),
                                                        netPrintRequest.getPassCode(), netPrintRequest.getFileName(), netPrintRequest.getPages(),
                                                        cloudJobID);

                	// updatePrintJobUserInfo returns the persisted job when it succeeds, and the
                	// job as it stood otherwise.
                	if(printedJob != null){

            	        printedJob.setDuplex(netPrintRequest.isDuplex());
  	                	// When color is requested and the job has at least one color page, every
  	                	// page counts as color: 10 pages with 3 in color become 10 color pages.
  	                	// Color requested with no color pages leaves the counts unchanged. No
  	                	// color requested sets the color pages to 0.
  	                	if (netPrintRequest.isColor()) {
            	        	if(printedJob.getColorPages() >=1){
                    	        printedJob.setColor(true);
                    	        printedJob.setColorPages(printedJob.getTotalPages());
            	        	}
            	        }
            	        else{
            	        	printedJob.setColorPages(0);
            	        	printedJob.setColor(false);
            	        }

            	        // Saved before pricing so the cost is computed from the stored values. It
            	        // is saved again with the cost below.
            	        printedJob = new PrintJobDataBean(workUnit).persist(printedJob);
            	        
		                PrintQueue printQueue = new PrintQueueDataBean(workUnit).getPrintQueue(
		                	printedJob.getPrintServerKey(),
	                    	printedJob.getQueueNo()
	                	);
            	        
                        PriceSheetManager priceSheetManager = new PriceSheetManager();
                        
                        log.debug("Calculating price for PrintJobID:" + printedJob.getKey() + "|CloudPrintJobID:" + cloudJobID + "|Total Pages:" + printedJob.getTotalPages() + "|ColorPages:" + printedJob.getColorPages() + "|Color:" + printedJob.isColor() + "|Duplex:" + printedJob.isDuplex() + "|Pages:" + printedJob.getPages());
                        
                        // Compute the total cost from the queue's price sheet
                        Price totalCost = priceSheetManager.computeTotalCost(printQueue.getPriceSheetID(), printedJob);
                        printedJob.setTotalCost(totalCost);

						// If the job's user name differs from the requested print name,
						// use the requested print name and pass code.
						if(!printedJob.getUserName().equals(netPrintRequest.getPrintName())){
							log.debug("PrintedJob printName " + printedJob.getUserName() + " didn't match requested PrintName " + netPrintRequest.getPrintName() + "; updating...");
							printedJob.setUserName(netPrintRequest.getPrintName());
							printedJob.setNotifyName(netPrintRequest.getPrintName());
							if(!StrUtil.isEmpty(netPrintRequest.getPassCode()))
	            				printedJob.setPasswd(RC4.encode(netPrintRequest.getPassCode(),SystemProperties.getInstance().getSm7EncryptionKey()));
						}

						printedJob = new PrintJobDataBean(workUnit).persist(printedJob);
						if(!printedJob.getUserName().equals(netPrintRequest.getPrintName())){
							log.debug("After saving, PrintedJob printName " + printedJob.getUserName() + " didn't match requested PrintName " + netPrintRequest.getPrintName() + ".");
						}
                	}
                }
                else{

                	log.debug("There is no Printed Job for CloudPrintJob:" +cloudJobID + "|PrintName:" + netPrintRequest.getPrintName());
                }
				
			}
			catch(Exception exPrintedJob){
				
				workUnit.rollbackOnEnd();
				if(log.isDebugEnabled())
					log.debug("Exception while getting the printed job: " + exPrintedJob.getMessage());
			}
			finally{
				try {
					workUnit.end();
				}
				catch(Exception endExc) {
					log.error("Error releasing database connection in getPrintedJob", endExc);
				}
			}
			
            // Null only when no printed job was found. After a later failure the last job held is
            // returned.
            return printedJob;
		}
		
		
		/**
		 * Update the PrintJob UserName based on NetPrint Request.
		 *
		 * @param jobInfoB, printServerB, queueNoB, siteCodeB, isCloudPrintB, cloudJobIDB
		 */
		public byte[] updatePrintJobUserName(byte[] jobInfoB, byte[] printServerB, byte[] queueNoB, byte[] siteCodeB, byte[] isCloudPrintB, byte[] cloudJobIDB) throws IOException, DataAccessException {
			// The whole call runs in one work unit. Any failure, including a failed claim, marks
			// it for rollback.
			SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
			try {
				workUnit.begin();
				
				log.debug("Received call to updatePrintJobUserName");
				ZprintJobInfo jobInfo = (ZprintJobInfo) unpackObject(jobInfoB);
				
				String fileName = jobInfo.getFileName();
				PrintServer printServer = (PrintServer)unpackObject(printServerB);
				int queueNo = (Integer)unpackObject(queueNoB);
				String siteCode  = (String)unpackObject(siteCodeB);
				String passCode = jobInfo.getPassCode();
				// A null flag or number throws on unboxing and ends the call with the failure
				// logged.
				boolean isCloudPrint = (boolean)unpackObject(isCloudPrintB);
				int cloudJobID = (Integer)unpackObject(cloudJobIDB);
				
				NetPrintRequest netPrintRequest = new NetPrintRequest();
				netPrintRequest.setPrintName(jobInfo.getUserName());
				netPrintRequest.setFileName(fileName);
				netPrintRequest.setSiteCode(siteCode);
				netPrintRequest.setPassCode(passCode);
				netPrintRequest.setDuplex(jobInfo.isDuplex());
				netPrintRequest.setColor(jobInfo.isColor());
				
				log.debug("Calling getPrintedJob");
				// Blocks while the printed job is polled for, up to about six minutes.
				PrintJob printJob = getPrintedJob(netPrintRequest, cloudJobID, printServer.getKey(),queueNo);
				
				//Claim the print job, if there is any.
				if(printJob != null && isCloudPrint){
					
					try{
						// Only cloud jobs with an ID above 0 get "_CD" and ".pdf" removed:
						// "doc_CD.pdf" becomes "doc". replaceAll takes a regex, and "_CD" has no
						// special characters.
						if(cloudJobID > 0){
							fileName = fileName.replaceAll("_CD", "");
							// remove .pdf from the print title
							fileName = fileName.replace(".pdf", "");						
						}
				
						printJob.setDocumentTitle(fileName);					
						printJob.setClaimedByUser(ClaimedByUserType.ClaimedByneZcorePrint);
						//Save MobileUserLinkKey reference on printJob
						MobileUserLink userLink = null;
						// Goes through the public method, so a failed lookup comes back as a
						// packed null. userLink.getKey() then throws, and the claim's catch
						// rethrows that.
						byte[] userLinkB = getOrCreateMobileUserLink(packObject(jobInfo.getUserName()));
						userLink = (MobileUserLink)unpackObject(userLinkB);						
						printJob.setMobileUserLinkKey(userLink.getKey());
						
						printJob.setMachineName("ValviZo Cloud");

						printJob = new PrintJobDataBean(workUnit).persist(printJob);
						

					}
					catch(Exception exMobile){
						if(log.isDebugEnabled())
							log.debug("Exception when trying to claim by ValviZo Cloud: " + exMobile.toString());
						// A claim that could not be stored is neither released nor committed.
						throw exMobile;
					}
				}
				
				if(printJob != null){
					
                    PrintQueue printQueue = new PrintQueueDataBean(workUnit).getPrintQueue(
							printJob.getPrintServerKey(),
                        	printJob.getQueueNo()
						);
                    
                    // Auto-release happens only for cloud print, on a virtual printer queue with
                    // auto release set, and when the job's user matches the request's user.
                    // Release errors are ignored, so the claim still stands.
                    if(isCloudPrint)
                    	if(printQueue.isKmAutoRelease() 
                    		&& printQueue.getQueueType().equals(QueueType.VirtualPrinter)
                    		&& printJob.getUserName().equals(jobInfo.getUserName())
                    	){

                    		try{
		                    	List<PrintJob> prinJobList = new ArrayList<PrintJob>();
		                    	prinJobList.add(printJob);
		                    	PrintManager.getInstance().releaseJobs(prinJobList, null);
                    		}
                    		catch(Exception exRelease){}
                    	}
				}
			}
			catch(Throwable thrown) {
				workUnit.rollbackOnEnd();
				logExceptionsIOData(thrown);
			}
			finally{
				
				try {
					workUnit.end();
				}
				catch(Exception endExc) {
					log.error("Error releasing database connection in updatePrintJobUserName", endExc);
				}
			}
			
			// The answer is the same whether or not anything was updated.
			return nullVoid();
		}
		
		/**
	     * Get a List of JobArchive for given Print Server
	     * @param serverKey
	     * @return serialized list of JobArchive
	     */
		public byte[] getRequeueArchivedList(byte[] serverKey) throws IOException, DataAccessException
	    {
			// Never null: a failure leaves the empty list. The three archive-list methods differ
			// only in the JobArchiveType they pass.
			List<JobArchive> jobArchiveList = new ArrayList<JobArchive>();
			
			try {
				JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
				jobArchiveList =  jobArchiveDataBean.getAllJobArchives((Integer) unpackObject(serverKey), JobArchiveType.Requeue);
			}
			catch(Throwable thrown) {
				logExceptionsIO(thrown);
			}
			
			return packObject(jobArchiveList);
	    }
		
		/**
	     * Get a List of JobArchive for given Print Server
	     * @param serverKey
	     * @return serialized list of JobArchive
	     */
		public byte[] getPurgeArchivedList(byte[] serverKey) throws IOException, DataAccessException
	    {
			List<JobArchive> jobArchiveList = new ArrayList<JobArchive>();
			
			try {
				JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
				jobArchiveList =  jobArchiveDataBean.getAllJobArchives((Integer) unpackObject(serverKey), JobArchiveType.Purge);
			}
			catch(Throwable thrown) {
				logExceptionsIO(thrown);
			}
			
			return packObject(jobArchiveList);
	    }
		
		/**
	     * Get a List of JobArchive for given Print Server
	     * @param serverKey
	     * @return serialized list of JobArchive
	     */
		public byte[] getNewArchivedList(byte[] serverKey) throws IOException, DataAccessException
	    {
			List<JobArchive> jobArchiveList = new ArrayList<JobArchive>();
			
			try {
				JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
				jobArchiveList =  jobArchiveDataBean.getAllJobArchives((Integer) unpackObject(serverKey), JobArchiveType.New);
			}
			catch(Throwable thrown) {
				logExceptionsIO(thrown);
			}
			
			return packObject(jobArchiveList);
	    }
	}
