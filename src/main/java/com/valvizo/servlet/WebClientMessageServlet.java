/*
 * Serves the HTTP endpoint that web clients on workstations poll to register, unregister, and peek
 * at or take print job notifications. doGet hands off to doPost, which reads the command, user,
 * workstation and optional identity parameters, derives a UUID client key and dispatches.
 * Registration lives in RegisteredWebClientCache under that key, and inquiries require it. An
 * inquiry reads the message queue cache and long-polls MessageQueueManager for up to
 * LONG_POLL_MILLIS. A take request claims the jobs through PrintJobDataBean and then removes the
 * messages, and results go back as X-RCn headers that are repeated as body lines. A shared static
 * WebClientPerformance object counts requests per minute.
 */
package com.valvizo.servlet;

import com.valvizo.cache.CacheManager;
import com.valvizo.cache.RegisteredWebClientCache;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.extended.ListStringData;
import com.valvizo.messagequeue.BaseMessage;
import com.valvizo.messagequeue.MessageQueueManager;
import com.valvizo.messagequeue.PrintJobNotificationMessage;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.ClientPrintJobAuthorityType;
import com.valvizo.types.MessageQueueRequestType;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ClientSettings;
import com.valvizo.value.LibDataResponse;
import com.valvizo.value.PrintJob;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientMessageServlet extends HttpServlet implements Serializable
{
   private static final long serialVersionUID = -2845116369030343001L;

   private static final Logger log = LoggerFactory.getLogger(WebClientMessageServlet.class);

   /**
    * Boolean.getBoolean reads the system property once at class load; it is true only when the
    * property's value is "true", ignoring case, and it gates the debug logging below.
    */
   private static final boolean debug = Boolean.getBoolean("gtx.webclient.trace");
   private static final boolean disableGuestLogic = Boolean.getBoolean("gtx.webclient.disableGuestLogic");

   /**
    * Request parameter names read by doPost; the identity parameters all feed the same three
    * values (myPCUserName, envisionWareUserName, compriseCardNumber) that later drive claiming.
    */
   public static final String COMMAND_KEY = "command";
   public static final String LOCALUSERNAME_KEY = "user";
   public static final String LOCALWORKSTATIONNAME_KEY = "workstation";
   public static final String CLIENT_KEY = "client";
   public static final String MYPCUSERNAME_KEY = "mypcname";
   public static final String ENVISIONWAREUSERNAME_KEY = "envisionwarename";
   public static final String COMPRISE_CARDNUMBER ="comprisecardno";      //Comprise card number
   public static final String COMPPRISE_SMART_CARDID = "comprisesmartcardid"; //Comprise smart card id
   public static final String LIBKI_USERNAME = "libkiusername";
   public static final String NETLOAN_USERNAME = "netloanusername";
   
   /**
    * ERROR_CLIENT_NOT_REGISTERED is compared by equals in sendErrorResponse to add the extra X-EC2
    * header, so this text and that check must change together.
    */
   private static final int ERROR_STATUS = 500;
   private static final String ERROR_CLIENT_NOT_REGISTERED = "Client not registered";
   private static final String ERROR_INVALID_COMMAND = "Invalid usage";

   // Counts for use in server metrics
   public static WebClientPerformance performance = new WebClientPerformance();

   /**
    * 30 seconds: how long an inquiry blocks waiting for a signal when its first query finds no
    * notifications.
    */
   private static final int LONG_POLL_MILLIS = 30 * 1000;

   @Override
   public void init(ServletConfig servletConfig) throws ServletException
   {
      super.init(servletConfig);
   }

   public static void shutdown()
   {
      // No objects to destroy at this point
   }

   /**
    * GET requests are handled the same way as POST requests.
    */
   @Override
   protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
         throws ServletException, IOException
   {
      doPost(httpServletRequest, httpServletResponse);
   }

   /**
    * Every request ends either in one of the perform methods or in sendErrorResponse with
    * ERROR_INVALID_COMMAND; requestType stays null when the command is missing or find fails,
    * which forces the error branch.
    */
   @Override
   protected void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
         throws ServletException, IOException
   {
      String cmd = "Not Defined";
      MessageQueueRequestType requestType = null;

      // Request type, must not be empty
      try
      {
         // The encoding has to be set before the first getParameter call for it to apply to the
         // decoded values; any exception here is swallowed and just leaves requestType null.
         servletRequest.setCharacterEncoding("ISO-8859-1");
         {
            String commandKey = servletRequest.getParameter(COMMAND_KEY);
            if (!StrUtil.isEmpty(commandKey))
               requestType = MessageQueueRequestType.find(commandKey);
         }
      }
      catch (Exception ex1)
      {
      }

      // Local Workstation name is the IMPORTANT IDENTITY KEY used by GTX, must not be empty
      String workstation = servletRequest.getParameter(LOCALWORKSTATIONNAME_KEY);
      // Normalizing a missing workstation to "" keeps the literal text "null" out of the string
      // that generates the fallback client key and out of log lines.
      if (StrUtil.isEmpty(workstation))
         workstation = "";

      // IP Address, must not be empty
      String ipAddress = servletRequest.getRemoteAddr();
      if (StrUtil.isEmpty(ipAddress))
         ipAddress = "";

      // Username, must not be empty
      String username = servletRequest.getParameter(LOCALUSERNAME_KEY);

      // Proceed only with a recognised command and a non-empty username; a request such as
      // command=take with no user parameter falls to the else branch and gets the invalid-command
      // error.
      if (!(requestType == null || StrUtil.isEmpty(username)))
      {
         try
         {
            // cmd is used only for the log line built below; it keeps "Not Defined" if getKey
            // throws.
            cmd = requestType.getKey();
         }
         catch (Exception exCmd)
         {

         }
         // MyPC UserName, can be null
         String myPCUserName = servletRequest.getParameter(MYPCUSERNAME_KEY);
         
         //Comprise Card Number
         String compriseCardNumber = servletRequest.getParameter(COMPRISE_CARDNUMBER);
         if (requestType == null || StrUtil.isEmpty(compriseCardNumber))
            compriseCardNumber = "";
                 
        //Read netloanusername
        String netLoanUserName = servletRequest.getParameter(NETLOAN_USERNAME);
        // Both alternative usernames overwrite myPCUserName, and the second one wins; for example
        // mypcname=a, netloanusername=b and libkiusername=c leave myPCUserName as "c".
        if ((!(requestType == null)) && !(StrUtil.isEmpty(netLoanUserName)))
        {
           myPCUserName = netLoanUserName;
        }
        else
           netLoanUserName = "";
        //Read libkiusername
        String libKiUserName = servletRequest.getParameter(LIBKI_USERNAME);
        if ((!(requestType == null)) && !(StrUtil.isEmpty(libKiUserName)))
        {
           myPCUserName = libKiUserName;
        }
        else
           libKiUserName = "";
        
        // Read Comprise SmartCardID
        String compriseSmartCardID = servletRequest.getParameter(COMPPRISE_SMART_CARDID);
        if (requestType == null || StrUtil.isEmpty(compriseSmartCardID))
           compriseSmartCardID = "";
          
        // Read option 2: always use the smart card id
        if (SystemProperties.getInstance().getComprizeCardNumberReadOption() == 2)
        {
           compriseCardNumber = compriseSmartCardID;
        }
        // Read option 3: fall back to the smart card id
        else if (SystemProperties.getInstance().getComprizeCardNumberReadOption() == 3)
        {
           //Sometimes we send blank so we need to look for one
           if(StrUtil.isEmpty(compriseCardNumber))
           {
              // Option 3 uses the smart card id only when no card number arrived and the id is
              // longer than one character, so a single-character id such as "7" is ignored.
              if(!(StrUtil.isEmpty(compriseSmartCardID)) && compriseSmartCardID.length() > 1 )
                 compriseCardNumber = compriseSmartCardID;
           }
        }
           
        //Check for supervisor card to filter
        if(!(StrUtil.isEmpty(compriseCardNumber)))
        {
           // When a prefix is configured, a card number that starts with it is cleared, so that
           // card can never become the name used to claim or tag jobs.
           String prefix = SystemProperties.getInstance().getSamTenOmitCardPrefix();
           
           if(!(StrUtil.isEmpty(prefix)))
           {
              boolean isSupervisorCard = compriseCardNumber.startsWith(prefix);
              if(isSupervisorCard)
              {
                 //Remove data so we don't take jobs
                 compriseCardNumber = null;
              }
           }
        }
              
        // Normalized only after the alternative usernames and the card logic have run, so an empty
        // result from any of them ends up as "".
        if (requestType == null || StrUtil.isEmpty(myPCUserName))
           myPCUserName = "";
         
         // EnvisionAuth UserName, can be null
         String envisionWareUserName = servletRequest.getParameter(ENVISIONWAREUSERNAME_KEY);
         if (requestType == null || StrUtil.isEmpty(envisionWareUserName))
            envisionWareUserName = "";

         // The look up key, can be null the first time
         UUID clientKey;
         // A valid client parameter is used as the key as-is; if it is absent or not a UUID, a key
         // is generated from workstation concatenated with username, with no separator.
         if (servletRequest.getParameter(CLIENT_KEY) != null)
         {
            try
            {
               clientKey = UUID.fromString(servletRequest.getParameter(CLIENT_KEY));
            }
            catch (IllegalArgumentException ignore)
            {
               clientKey = RegisteredWebClientCache.generateKey(workstation + username);
            }
         }
         else
            clientKey = RegisteredWebClientCache.generateKey(workstation + username);

         // Set before dispatching so normal responses are plain UTF-8 text and not cacheable;
         // sendErrorResponse later overrides the content type for error bodies.
         sendStandardResponseHeaders(servletResponse);

         // Register takes the account id from these settings as the client's location, and
         // inquiries take the print job authority from them, which decides what
         // queryPrintJobMessages returns.
         ClientSettings clientSettings = getClientSettings(servletRequest);

         String webClientLog = "GTX received WebClient UserName:" + username + "|WorkStation:" + workstation + "|IP:" + ipAddress;
         
         //Add extra parameters 
         if(!(StrUtil.isEmpty(myPCUserName)))
         {
           webClientLog += "|MyPCUserName:" + myPCUserName;
         }
         else if(!(StrUtil.isEmpty(envisionWareUserName)) && envisionWareUserName.length() < 25)
         {
           webClientLog += "|EnvisionWareUserName:" + envisionWareUserName;
         }
         else if(!(StrUtil.isEmpty(compriseCardNumber)) && compriseCardNumber.length() < 25)
         {
           webClientLog += "|CompriseCardNumber:" + compriseCardNumber;
         }
        
         webClientLog += "|request:'" + cmd + "'";

         // Dev Support code
         if (SystemProperties.getInstance().isExtremeLoggingEnabled())
            log.debug(webClientLog);

         // requestType cannot be null here because of the check above, so equals is called on it
         // directly.
         if (requestType.equals(MessageQueueRequestType.RegisterRequest))
         {
            performRegistration(servletResponse, clientKey, workstation, username, ipAddress, clientSettings.getAccountID());
         }
         else if (requestType.equals(MessageQueueRequestType.UnregisterRequest))
         {
            performUnregistration(servletResponse, clientKey, workstation, username, ipAddress);
         }
         else if (requestType.equals(MessageQueueRequestType.QueryRequest) ||
            requestType.equals(MessageQueueRequestType.TakeRequest))
         {
            performInquiry(servletRequest, servletResponse, requestType, clientKey, workstation, username,
               ipAddress, myPCUserName, envisionWareUserName, compriseCardNumber, clientSettings.getPrintJobAuthority());
         }
         else
         {
            if (debug)
            {
               log.debug("Web Client " + username + " @ " + workstation +
                  " address " + ipAddress + " sent an invalid command '" + requestType.toString() + '\'');
            }
            sendErrorResponse(servletResponse, ERROR_INVALID_COMMAND);
         }

         // Counted for every request that passed the command and username check, including ones
         // rejected as an invalid command in the inner else; requests rejected by the outer check
         // are not counted.
         keepPerformanceMetrics();
      }
      else
      {
         if (debug)
         {
            if (StrUtil.isEmpty(username))
               username = "unknown";
            log.debug("Web Client " + username + " @ " + workstation +
               " address " + ipAddress + " sent an invalid command '" + requestType +
               "' or username empty");
         }
         sendErrorResponse(servletResponse, ERROR_INVALID_COMMAND);
      }
   }

   /**
    * Sends several overlapping no-cache headers so that browsers and proxies do not reuse an
    * earlier poll result.
    */
   private void sendStandardResponseHeaders(HttpServletResponse httpServletResponse)
   {
      // Non-caching headers
      httpServletResponse.setContentType("text/plain; charset=UTF-8");
      httpServletResponse.setHeader("expires", "0");
      httpServletResponse.setHeader("Pragma", "no-cache");
      httpServletResponse.setHeader("Cache-Control", "no-cache,no-store");
      httpServletResponse.setHeader("max-age", "0");
   }

   /**
    * setBufferSize has to run before any body is written, since the servlet API rejects it once
    * content exists. The client reads the error from X-EC1, and for the not-registered case also
    * from X-EC2 with spaces turned into '+', giving "Client+not+registered".
    */
   private void sendErrorResponse(HttpServletResponse httpServletResponse, String message)
         throws IOException
   {
      // Set buffer size
      httpServletResponse.setBufferSize(2 * 1024);
      // Set status
      httpServletResponse.setStatus(ERROR_STATUS);
      // Error headers
      httpServletResponse.setHeader("X-EC1", message);
      if (message.equals(ERROR_CLIENT_NOT_REGISTERED))
         httpServletResponse.setHeader("X-EC2", ERROR_CLIENT_NOT_REGISTERED.replace(' ', '+'));

      // Set content type
      httpServletResponse.setContentType("text/html; charset=iso-8859-1");
      // Emulate HTML error
      PrintWriter writer = httpServletResponse.getWriter();
      writer.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\r\n" +
         "<title>Error 500 " + message + "</title></head>\r\n" +
         "<body><h2>HTTP ERROR: 500</h2><pre>" + message + "</pre>\r\n" +
         "</body></html>\r\n");
      writer.flush();
      // flushBuffer commits the status and headers, so nothing later in the request can change
      // this response.
      httpServletResponse.flushBuffer();
   }

   /**
    * The client is stored in the registration cache under clientKey with the given locationID. The
    * key goes back in the X-client header so the client can send it as the client parameter on
    * later query and take requests.
    */
   private void performRegistration(HttpServletResponse httpServletResponse, UUID clientKey, String workstation,
      String username, String ipAddress, String locationID) throws IOException
   {
      CacheManager.getRegisteredWebClientCache().registerClient(clientKey, workstation, username, ipAddress, locationID);

      // Return the look up key
      httpServletResponse.addHeader("X-client", clientKey.toString());
      PrintWriter out = httpServletResponse.getWriter();
      String responseMessage = "Web Client " + username + " @ " + workstation + " address " + ipAddress +
         " registered (" + clientKey + ')';
      out.println(responseMessage);
      if (debug)
      {
         log.debug(responseMessage);
      }
   }

   private void performUnregistration(HttpServletResponse httpServletResponse, UUID clientKey, String workstation,
      String username, String ipAddress) throws IOException
   {
      // Only a registered key is removed; otherwise the client gets the not-registered error.
      if (CacheManager.getRegisteredWebClientCache().isClientRegistered(clientKey))
      {
         // Send a signal to any threads waiting on a message taker
         MessageQueueManager.getInstance().signalClient(username, ipAddress, workstation);
         CacheManager.getRegisteredWebClientCache().unregisterClient(clientKey);
         PrintWriter out = httpServletResponse.getWriter();
         String responseMessage = "Web Client " + username + " @ " + workstation + " address " + ipAddress +
            " unregistered (" + clientKey + ')';
         out.println(responseMessage);
         if (debug)
         {
            log.debug(responseMessage);
         }
      }
      else
         sendErrorResponse(httpServletResponse, ERROR_CLIENT_NOT_REGISTERED);
   }

   /**
    * Rejects clients with no remote address or an unregistered key. Otherwise it gathers
    * notifications with at most one wait, handles query or take, and writes the resulting flags to
    * both the headers and the body.
    */
   private void performInquiry(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
      MessageQueueRequestType requestType, UUID clientKey, String workstation, String username,
      String ipAddress, String myPCUserName, String envisionWareUserName, String compriseCardNumber, ClientPrintJobAuthorityType printJobAuthority) throws IOException
   {
      // Never allow unregistered clients to poll for print notifications
      if (StrUtil.isEmpty(ipAddress))
      {
         if (debug && log.isDebugEnabled())
            log.debug("Remote IP is blank - client cannot receive notifications");
         sendErrorResponse(servletResponse, ERROR_CLIENT_NOT_REGISTERED);
      }
      else if (!CacheManager.getRegisteredWebClientCache().isClientRegistered(clientKey))
      {
         if (debug && log.isDebugEnabled())
         {
            log.debug("Web Client " + username + " @ " + workstation + " address " + ipAddress +
               " is not registered - cannot receive notifications");
         }
         sendErrorResponse(servletResponse, ERROR_CLIENT_NOT_REGISTERED);
      }
      else
      {
         // Runs the query at most twice with at most one wait. If the first pass finds nothing and
         // waitOnMessages returns true, retry becomes true and the loop queries again; on the
         // second pass retry is already true, so it is reset and the loop exits whatever the
         // second query found.
         List<BaseMessage> notificationMessages = new ArrayList<BaseMessage>(2);
         boolean retry = false;
         do
         {
            // Get all notification messages of the appropriate type
            notificationMessages.addAll(CacheManager.getMessageQueueCache().queryPrintJobMessages(
               printJobAuthority, username, ipAddress, workstation));

            // If nothing was found wait up to LONG_POLL_MILLIS for new messages
            // and retry the query once if signalled
            if (retry || (notificationMessages.size() != 0) ||
               !MessageQueueManager.getInstance().waitOnMessages(printJobAuthority, username, ipAddress,
                  workstation, LONG_POLL_MILLIS))
            {
               retry = false;
            }
            else
               retry = true;
         } while (retry);

         // Each entry becomes one X-RCn header and one body line, in this order, so the order in
         // which entries are added is what the client sees.
         List<String> responseMessages = new ArrayList<String>();
         // If this was a query only then indicate if messages were found or not
         if (requestType.equals(MessageQueueRequestType.QueryRequest))
         {
            if (debug && log.isDebugEnabled() && notificationMessages.size() > 0)
            {
               log.debug("Web Client " + username + " @ " + workstation + " address " + ipAddress +
                  " (" + clientKey + ") is peeking and not taking notifications");
            }
         }
         // Allow the caller to take the messages
         else if (requestType.equals(MessageQueueRequestType.TakeRequest))
         {
            if (notificationMessages.size() > 0)
            {
               if (debug && log.isDebugEnabled())
               {
                  log.debug("Web Client " + username + " @ " + workstation + " address " + ipAddress +
                     " (" + clientKey + ") is taking " + notificationMessages.size() + " notifications");
               }

               // When a LibData URL is configured, a user id the service returns for this
               // workstation replaces myPCUserName. That changes both the claim name and the
               // PrintJobsFound and NewPrintJobsCount choice further down.
               if (!StrUtil.isEmpty(SystemProperties.getInstance().getLibdataUrl()))
               {
                  String libDataUserID = getLibDataUserID(workstation);
                  if (!StrUtil.isEmpty(libDataUserID))
                     myPCUserName = libDataUserID;
               }

               // Try to claim the print jobs first - if successful
               // return new response header to tell client it was successful
               if (claimPrintJobs(clientKey, workstation, username, ipAddress, myPCUserName,
                  envisionWareUserName, compriseCardNumber, notificationMessages))
               {
                  responseMessages.add("ProactivelyClaimedJobs=true");
               }
               else
                  responseMessages.add("ProactivelyClaimedJobs=false");

               // Remove them from the cache
               CacheManager.getMessageQueueCache().takeMessages(notificationMessages);
            }
            else
            {
               //Check if for some reason we get a login event and a print job event in a single menu.
               //Then the print jobs were tagged with the registered username and we have the extra tag
               //Lets check if for some reason we need to tag prints!
               
                // Build a username by order of preference for use in claiming
                String printName = "";
                if (!StrUtil.isEmpty(myPCUserName) && myPCUserName.length() < 30)
                   printName = myPCUserName;
                else if (!StrUtil.isEmpty(envisionWareUserName) && envisionWareUserName.length() < 30)
                   printName = envisionWareUserName;
                else if (!StrUtil.isEmpty(compriseCardNumber) && compriseCardNumber.length() < 30)
                   printName = compriseCardNumber;

                // Dev Support code
                if (SystemProperties.getInstance().isExtremeLoggingEnabled())
                  log.debug("Checking if for jobs need tagging for workstation:" + workstation + "|UserName:" + username + "|PrintName:" + printName);
                
                try
                {
                  // The name has to be longer than one character. For each unclaimed job, notify
                  // name and user name are both set to printName and the job is marked
                  // ClaimedAtClient before it is persisted.
                  if(!(StrUtil.isEmpty(printName)) && printName.length() > 1 )
                  {
                     //Get any unclaimed jobs for this workstation and username
                     PrintJobDataBean printJobDataBean = new PrintJobDataBean();
                     List<PrintJob> printJobs = printJobDataBean.getUnclaimedJobs(workstation,username);
                     for (PrintJob printJob : printJobs)
                     {
                        log.debug("Found a printJob from workstation " + workstation + " with username " + username + " that wasn't tagged with " + printName);
                        
                        printJob.setNotifyName(printName);
                        //Set the correct username as not the workstation
                        printJob.setUserName(printName);
                        printJob.setClaimedByUser(ClaimedByUserType.ClaimedAtClient);
                        printJob = printJobDataBean.persist(printJob);
                        
                        log.debug("--- +++ Tagged a printjob from workstation " + workstation + " with username " + username + " with " + printName);
                        
                     }
                  }
                }
                catch(Exception ex)
                {
                  // A tagging failure is only logged at debug level; the poll response is still
                  // built and sent below.
                  log.debug("Exception when trying to find print jobs that need tagging: " + ex.toString());
                }              
            }
         }

         // Add the messages to the response
         if (notificationMessages.size() > 0)
         {
            if (SystemProperties.getInstance().isWebClientInSilentMode())
            {
               // In Silent Mode, nothing is displayed on the Client
               responseMessages.add("PrintJobsFound=false");
            }
            else if (StrUtil.isEmpty(myPCUserName) && StrUtil.isEmpty(envisionWareUserName) && StrUtil.isEmpty(compriseCardNumber))
            {
               // Tell the client PC how many print jobs were found
               responseMessages.add("NewPrintJobsCount=" + notificationMessages.size());
               responseMessages.add("PrintJobsFound=true");
            }
            else
               responseMessages.add("PrintJobsFound=true");
         }
         else
            responseMessages.add("PrintJobsFound=false");

         // Do not let the client log out automatically on close
         responseMessages.add("AutoLogoutOnClose=false");

         // Send in the header
         for (int i = 0; i < responseMessages.size(); i++)
            servletResponse.setHeader("X-RC" + (i + 1), responseMessages.get(i));

         // Send in the body
         PrintWriter out = servletResponse.getWriter();
         for (String responseMessage : responseMessages)
            out.println(responseMessage);
      }
   }

   /**
    * Looks up the current user id for a workstation from the configured LibData URL. It returns
    * null for an empty workstation, a missing URL, a failed call, a non-200 status or a body
    * without data.id.
    */
   private String getLibDataUserID(String workstation)
   {
      String libDataUserID = null;

      if (StrUtil.isEmpty(workstation))
         return null;

      try
      {
         // A new Jersey client is created on each lookup.
         Client client = Client.create();
         
         String baseUri = SystemProperties.getInstance().getLibdataUrl();
         
         // Appends the lookup path unless the URL already ends with it, adding the leading slash
         // only when the base lacks a trailing one. The workstation name is then appended
         // directly, so a base ending in "/" gets "computer_api/get_user_for_computer/WS1" for
         // workstation WS1.
         if (!StrUtil.isEmpty(baseUri) && !baseUri.endsWith("/computer_api/get_user_for_computer/"))
         {
           if(baseUri.endsWith("/"))
             baseUri += "computer_api/get_user_for_computer/";
           else
              baseUri += "/computer_api/get_user_for_computer/";
         }
         
         if(StrUtil.isEmpty(baseUri))
           return null;

         WebResource webResource = client.resource(baseUri + workstation);

         ClientResponse response = null;

         try
         {
            // A failed call leaves response null and is reported by the null check below, not by
            // the outer catch.
            response = webResource.get(ClientResponse.class);
         }
         catch (Exception exClient)
         {
            if (log.isDebugEnabled())
               log.debug("Exception when getting LibData Info " + exClient.toString());
         }

         if (response == null)
         {
            if (log.isDebugEnabled())
               log.debug("Response from the LibData is null");
         }
         else if (response.getStatus() == Response.Status.OK.getStatusCode())
         {
            if (log.isDebugEnabled())
               log.debug("Response from the LibData: received");

            String jsonStr = response.getEntity(String.class);
            // JSONObject.fromObject throws on a body that is not a JSON object; that is caught by
            // the outer catch and leads to a null return.
            JSONObject jsonObject = JSONObject.fromObject(jsonStr);
            LibDataResponse libDataResponse = getLibDataResponse(jsonObject);
            if (libDataResponse != null)
               libDataUserID = libDataResponse.getCurrentUserID();
         }
      }
      catch (Exception libDataEx)
      {
         if (log.isDebugEnabled())
            log.debug("Exception with LibData");
      }

      if (!StrUtil.isEmpty(libDataUserID))
      {
         if (log.isDebugEnabled())
            log.debug(" Found LibData UserID: " + libDataUserID + " on WorkStation: " + workstation);
      }

      return libDataUserID;
   }
   
   /**
    * Always returns a non-null LibDataResponse. The id is set only when the response holds a data
    * object with a non-null id; a non-string id fails the cast, the exception is caught, and the
    * id stays unset.
    */
   private LibDataResponse getLibDataResponse(JSONObject jsonResponse)
   {
      LibDataResponse libDataResponse = new LibDataResponse();

      try
      {
         if (jsonResponse.get("data") != null)
         {
            JSONObject dataObject = (JSONObject) jsonResponse.get("data");
            if (dataObject != null && dataObject.get("id") != null)
               libDataResponse.setCurrentUserID((String) dataObject.get("id"));
         }
         //Dev Support code
         log.debug("LibData ID: " + libDataResponse.getCurrentUserID());
      }
      catch (Exception exExtractLibData)
      {
         if (log.isDebugEnabled())
            log.debug("Exception when extracting LibData: " + exExtractLibData.toString());
      }

      return libDataResponse;
   }

   /**
    * Claims the notified jobs under the account id tied to clientKey and possibly relabels them
    * with one identity value. It returns true only when the claim calls finish without an
    * exception.
    */
   private boolean claimPrintJobs(UUID clientKey, String workstation, String username, String ipAddress,
      String myPCUserName, String envisionWareUserName, String compriseCardNumber, List<BaseMessage> notificationMessages)
   {
      // Cannot claim for a null username
      String accountID = CacheManager.getRegisteredWebClientCache().getAccountIdForClientKey(clientKey);
      // With no account id and no identity value there is nothing to claim under, so the method
      // returns false without touching any job.
      if (StrUtil.isEmpty(accountID) && StrUtil.isEmpty(myPCUserName) && StrUtil.isEmpty(envisionWareUserName) && StrUtil.isEmpty(compriseCardNumber))
         return false;

      // Build a username by order of preference for use in claiming
      String printName = accountID;

      try
      {
         PrintJobDataBean printJobDataBean = new PrintJobDataBean();
         ListStringData printJobKeys = new ListStringData();
         // Only PrintJobNotificationMessage entries add job ids; other message types in the list
         // are skipped but still counted in the log lines.
         for (BaseMessage message : notificationMessages)
         {
            if (message instanceof PrintJobNotificationMessage)
            {
               PrintJobNotificationMessage notificationMessage = (PrintJobNotificationMessage) message;
               printJobKeys.add((int) notificationMessage.getJobId());
            }
         }

         // Branches are tried in order: myPCUserName up to 63 characters, then
         // envisionWareUserName, then compriseCardNumber up to 63. A myPCUserName longer than 63
         // characters falls through to the next identity, and with none left the jobs are claimed
         // plainly under accountID.
         if (!StrUtil.isEmpty(myPCUserName) && myPCUserName.length() <= 63)
         {
            printJobDataBean.claimJobsWithNewUsername(accountID, printJobKeys,
               ClaimedByUserType.ClaimedByMyPC, myPCUserName);
            printName = myPCUserName;
         }
         else if (!StrUtil.isEmpty(envisionWareUserName))
         {
            // An envisionWareUserName longer than 25 characters returns false before any claim,
            // and the later checks are not tried.
            if (envisionWareUserName.length() <= 25)
            {
               printJobDataBean.claimJobsWithNewUsername(accountID, printJobKeys,
                  ClaimedByUserType.ClaimedByEnvisionWare, envisionWareUserName);
               printName = envisionWareUserName;
            }
            else
               return false;
         } else if (!StrUtil.isEmpty(compriseCardNumber)&& compriseCardNumber.length() <= 63) {
            printJobDataBean.claimJobsWithNewUsername(accountID, printJobKeys,
               ClaimedByUserType.ClaimedByComprise, compriseCardNumber);
            printName = compriseCardNumber;
         }
         else
            printJobDataBean.claimJobs(accountID, printJobKeys, ClaimedByUserType.ClaimedAtClient);

         // If discount functions are active then also claim for the signed in username
         if (SystemProperties.getInstance().isDiscountActive() && !StrUtil.isEmpty(printName) &&
            printName.length() <= 63)
         {
            printJobDataBean.claimJobs(printName, printJobKeys, ClaimedByUserType.ClaimedAtClient);
         }

         if (log.isDebugEnabled())
         {
            log.debug("Proactively claimed " + notificationMessages.size() +
               " print jobs for user " + username + " @ " + workstation +
               " address " + ipAddress + " signed in as " + printName);
         }
         
         return true;
      }
      catch (Exception ex)
      {
         // Any exception from the data bean makes the caller report ProactivelyClaimedJobs=false;
         // the messages are still taken from the cache afterwards.
         log.warn("Failed to claim " + notificationMessages.size() +
            " print jobs for user " + username + " @ " + workstation +
            " address " + ipAddress + " signed in as " + printName, ex);
         return false;
      }
   }

   /**
    * A locationId parameter takes precedence over the remote address for the settings lookup. When
    * neither matches, the defaults are used, so callers can read from the result without a null
    * check.
    */
   public ClientSettings getClientSettings(HttpServletRequest servletRequest)
   {
      ClientSettings clientSettings = null;
      if (servletRequest.getParameter("locationId") != null)
      {
         String locationId = servletRequest.getParameter("locationId");
         clientSettings = CacheManager.getClientSettingsCache().getClientSettingsForLocationId(locationId);
      }
      else
      {
         clientSettings = CacheManager.getClientSettingsCache().getClientSettingsForIP(servletRequest.getRemoteAddr());
      }

      // If no client settings found use the default settings
      if (clientSettings == null)
      {
         clientSettings = CacheManager.getClientSettingsCache().getDefaultClientSettings();
      }
      return clientSettings;
   }

   /**
    * Counts every call. Once a minute has passed since the start time, one thread rolls the
    * per-minute history under the lock. The elapsed time is checked again inside the lock so that
    * threads arriving together do not roll the same minute twice.
    */
   private void keepPerformanceMetrics()
   {
      performance.count();
      if ((System.currentTimeMillis() - performance.getStartTime()) >= 1000 * 60)
      {
         synchronized (performance)
         {
            if ((System.currentTimeMillis() - performance.getStartTime()) < 1000 * 60)
               return;
            performance.setStartTime();
            // Removing one entry only when the size exceeds 60 and then adding one caps the
            // history at 61 minute counts.
            if (performance.getCountPerMinArray().size() > 60)
            {
               performance.getCountPerMinArray().remove(0);
            }
            performance.addCountToArray();
            if (performance.getCount() > 10)
            {
               if (log.isDebugEnabled())
                  log.debug("Web Client Requests per Minute: " + performance.getCount());
            }

            // The count is reset after it has been stored, so each stored entry covers the calls
            // made since the previous roll.
            performance.resetCount();
         }
      }
   }
}
