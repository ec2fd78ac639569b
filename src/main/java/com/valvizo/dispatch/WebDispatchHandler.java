/*
 * Turns one servlet request into the WebView it should render, by running one or more actions in a
 * chain. performDispatch first tries an optional login from a ClientLocationID and UserKey pair.
 * validateActionRequest then decides whether to force the request to an entry-point action, and a
 * loop hands the context to a WebActionRunner until a validated result names a view. After each
 * run, performPostProcessingDataUpdates may replace the next step with a subsystem entry view or
 * the previous view, and checks that file-based views exist. The reroutedToEntryPoint flag set
 * during validation is read during post-processing, so validation must come before the loop.
 */
package com.valvizo.dispatch;

import com.valvizo.authentication.AuthenticationManager;
import com.valvizo.cache.CacheManager;
import com.valvizo.databean.ClientSettingsDataBean;
import com.valvizo.dispatch.action.Action;
import com.valvizo.dispatch.action.InitialAction;
import com.valvizo.dispatch.action.WebAction;
import com.valvizo.dispatch.data.ActionMessage;
import com.valvizo.dispatch.data.ActionResult;
import com.valvizo.dispatch.data.Attribute;
import com.valvizo.dispatch.data.Parameter;
import com.valvizo.dispatch.data.WebActionContext;
import com.valvizo.dispatch.data.WebRequestData;
import com.valvizo.dispatch.subsystem.SubSystem;
import com.valvizo.dispatch.view.View;
import com.valvizo.dispatch.view.ViewType;
import com.valvizo.dispatch.view.WebView;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.extended.LoginRequestToken;
import com.valvizo.security.crypto.RC4;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.BeanUtils;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ClientSettings;
import com.valvizo.webaction.user.UserLoginAction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action context is built from a single request in the constructor, and the reroute flag is
 * state for that one request.
 */
public class WebDispatchHandler
{
   
   private static final Logger log = LoggerFactory.getLogger(WebDispatchHandler.class);   
   
   /**
    * Passed to Cookie.setMaxAge, so it is in seconds: 2592000 / 86400 = 30 days of life for the
    * accountId cookie.
    */
   protected static final int REMEMBERME_COOKIE_LIFESPAN = 2592000; 
   private final WebActionContext actionContext;
   private final ServletContext servletContext;
   /**
    * Set by validateActionRequest when a new session is forced to the entry point or a timed-out
    * session is logged off. performPostProcessingDataUpdates then sends the result to the
    * subsystem entry view even when the action was authorized.
    */
   private boolean reroutedToEntryPoint = false;
   
   
   public WebDispatchHandler(HttpServletRequest request, ServletContext context)
   {
      this.servletContext = context;
      // Later reads and writes of parameters, attributes, cookies and session state go through
      // this context, so it is the state the methods below share.
      this.actionContext = WebActionContext.createFromRequest(request);
   }
   
   /**
    * Each entry line is also guarded by isDebugEnabled, so the string concatenation is skipped
    * when debug logging is off; the two headings are logged unguarded.
    */
   public void dumpAllProperties()
   {
      WebRequestData webRequestData = actionContext.getWebRequestData();
      log.debug("Attributes:");
      for (Attribute attr : webRequestData.getAttributes())
      {
         if (log.isDebugEnabled())
            log.debug("  " + attr.getKey() + " = " + attr.getValue());
      }

      log.debug("Parameters:");
      for (Parameter param : webRequestData.getParameterObjects())
      {
         if (log.isDebugEnabled())
            log.debug("  " + param.getKey() + " = " + param.getValue());
      }
   }

   public ServletContext getServletContext()
   {
      return servletContext;
   }

   public WebActionContext getActionContext()
   {
      return actionContext;
   }
   
   public List<Cookie> getCookies()
   {
      return actionContext.getCookies();
   }

   /**
    * Returns the view for the servlet layer to render. It returns WebView.redirectView early, with
    * the target stored in the returnUri attribute, when a UserKey login succeeds.
    */
   public WebView performDispatch()
   {      
      ActionResult actionResult = new ActionResult();
      // The same message object collects error text from the catch block below and is checked for
      // exceptions before the final warning.
      ActionMessage actionMessage = actionContext.getActionMessage();
      // Never reassigned, so the runner created below always enforces authorization.
      boolean requireAuthorization = true;
    	   
      // log in from a ClientLocationID / UserKey request first
     ValviZoUserToken valviZoUserToken = actionContext.getLoggedInUserToken();
     //if already logged in skip this block
     String userKey =  null;
     // A non-empty ClientLocationID is echoed back as a parameter, an attribute and a cookie even
     // when no login is attempted.
     if(actionContext.getWebRequestData().hasParameter("ClientLocationID") )
     {
    	 String webclientName = actionContext.getWebRequestData().getParameter("ClientLocationID");
    	 if(!StrUtil.isEmpty(webclientName))
    	 {
        	 actionContext.getWebRequestData().setParameter("ClientLocationID", webclientName);
        	 actionContext.getWebRequestData().setAttribute("ClientLocationID", webclientName);
        	 actionContext.addCookie(new Cookie("ClientLocationID", webclientName));
    	 }
         // The UserKey login runs only when no user token is present yet, so it never replaces a
         // user who is already logged in.
         if(valviZoUserToken == null && !StrUtil.isEmpty(webclientName) && actionContext.getWebRequestData().hasParameter("UserKey"))
         {
        	userKey = actionContext.getWebRequestData().getParameter("UserKey");
        	if(!StrUtil.isEmpty(userKey))
        	{
	        	// The decode key joins the ClientLocationID with a configured secret, so the same
	        	// UserKey decodes differently for each location; an empty result skips the login.
	        	String  userName = RC4.decode(userKey, webclientName + SystemProperties.getInstance().getWebClientUserKeySecret());
	     		if(!StrUtil.isEmpty(userName))
				{
					try
					{
						// The location must resolve to client settings, whose key becomes the
						// point-of-sale account on the login request; an unknown location leaves
						// the token null.
						ClientSettings clientSettings = new ClientSettingsDataBean().getClientSettingsByLocationId(webclientName);
						
						if(clientSettings != null) 
						{
							LoginRequestToken loginRequestToken = new LoginRequestToken();
							loginRequestToken.setUsername(userName);
							loginRequestToken.setWebClientLogin(true);
							loginRequestToken.setPointOfSaleAccountKey(clientSettings.getKey());
							try 
							{									
								// Authorization is serialized on the HTTP session object, so
								// concurrent requests from one session do not authorize at the
								// same time. An exception leaves the token null and the request
								// continues without a user.
								synchronized(actionContext.getHttpSession()){
									valviZoUserToken = new AuthenticationManager().authorizeUser(loginRequestToken);
								}
							}
							catch (Exception e) 
							{
								// login failed; continue without a user
							}
						}
						
						// Only a token that reports itself valid is registered on the dispatch
						// session; otherwise normal dispatch follows with no user.
						if(valviZoUserToken != null && valviZoUserToken.isValidToken())
						{
							WebDispatchSession webDispatchSession = actionContext.getSession();
							webDispatchSession.onUserAuthorized(valviZoUserToken, actionContext.getWebRequestData());
							// A client cookie holding a UUID ties that registered web client to
							// the logged-in account ID and card number in the cache. A value that
							// is not a UUID makes fromString throw IllegalArgumentException, which
							// skips both updates.
							if (actionContext.getWebRequestData().hasCookie("client"))
				            {
				               String clientKeyStr = actionContext.getWebRequestData().getCookie("client").getValue();
				               
				               try
				               {
				                  UUID clientKey = UUID.fromString(clientKeyStr);
				                  // this associates the cookie with the guy who logged in 
				                  CacheManager.getRegisteredWebClientCache().setAccountIdForClientKey(clientKey, valviZoUserToken.getValviZoUser().getAccountID());
				                  // update it's cardNo
				                  CacheManager.getRegisteredWebClientCache().setCardNumberForClientKey(clientKey, valviZoUserToken.getValviZoUser().getCardNo());
				               }
				               catch(IllegalArgumentException ex){}
				            }
							// Any accountId parameter, whatever its value, sets a site-wide
							// accountId cookie holding the decoded user name for 30 days.
							if (actionContext.getWebRequestData().hasParameter("accountId")) //ends up on cookie.
				            {
								Cookie rememberAccountCookie = new Cookie("accountId", userName);
								rememberAccountCookie.setPath("/");
								rememberAccountCookie.setMaxAge(REMEMBERME_COOKIE_LIFESPAN);
								actionContext.addCookie(rememberAccountCookie);
				            }
							// Reached only with a non-empty userKey, so a successful UserKey login
							// ends in this redirect unless building the URL throws.
							if(userKey != null)	
							{
								try
								{
									// user has authorized / hit the page
									String redirectURL = actionContext.getWebRequestData().getRequest().getRequestURL().toString();
									// Every occurrence of dispatch is removed from the request URL
									// to get the base path. For example, a URL ending in
									// /app/dispatch becomes one ending in /app/, which then gets
									// the add-value action path, the settings' account ID as
									// ClientLocationID, and the same UserKey.
									redirectURL = redirectURL.replace("dispatch", "") + "action/user/UserAddValueAction?ClientLocationID="+clientSettings.getAccountID()+"&UserKey="+userKey;
								    getActionContext().getWebRequestData().setAttribute("returnUri", redirectURL);
									// Returning here skips request validation and the action chain
									// entirely.
									return WebView.redirectView;
								}
								catch (Exception e) {}
							}
						}
						
					}
					catch (Exception e) 
					{
					}
				}
         	 }
         }
     }
      WebActionRunner webActionRunner = new WebActionRunner(requireAuthorization);

      // check if we need to send them to the default login action instead
      // this will be the case the very first time they're accessing the
      // application
      boolean chainingActions = true;
      // Records by name each action the loop has chained to. Seeing a name a second time throws a
      // DispatchException, which the catch turns into the fallback view and so ends the loop.
      Map<String, Class<? extends Action>> actionsMap = new HashMap<>();
      
      // do this just once.
      validateActionRequest(webActionRunner);

      // Each pass runs the runner and post-processes the result. The loop continues only while the
      // result is validated, is not returning to a previous page, and points at another action.
      while (chainingActions)
      {
         try
         {
            actionResult = webActionRunner.process(actionContext);
            // Post-processing can rewrite the next dispatchable to an entry or previous view, or
            // throw when no next step exists or a static view file is missing.
            performPostProcessingDataUpdates(actionResult);
            // An unvalidated result or a return to the previous page ends the loop with the view
            // chosen by post-processing.
            if (actionResult.isValidated() && !actionContext.isReturningToPreviousPage())
            {
               // we have a validated action/view to run
               Dispatchable nextDispatchable = actionResult.getNextDispatchable();
               if (nextDispatchable instanceof WebView)
               {
                  // nope, stop right here.
                  chainingActions = false;
               }
               else if (nextDispatchable instanceof WebAction)
               {
                  WebAction nextActionToRun = (WebAction) nextDispatchable;
                  if (actionsMap.containsKey(nextActionToRun.getActionName()))
                     throw new DispatchException("Invalid Action chaining detected in " + actionResult.getActionThatRan()
                                                 + " - already ran: " + nextActionToRun.getActionName());

                  // The next action's name goes into _action, the same attribute
                  // validateActionRequest sets when it forces an entry action.
                  actionContext.setAttribute("_action", nextActionToRun.getActionName());

                  actionsMap.put(nextActionToRun.getActionName(), nextActionToRun.getClass());
               }
               else if (nextDispatchable instanceof ChainedAction)
               {
                  // A ChainedAction carries only an action class, so its name is derived with
                  // Action.getActionName before the same repeat check and _action update.
                  Class<? extends Action> nextActionToRun = ((ChainedAction) nextDispatchable).getDelegate();
                  String actionName = Action.getActionName(nextActionToRun);
                  if (actionsMap.containsKey(actionName))
                     throw new DispatchException("Invalid Action chaining detected in " + actionResult.getActionThatRan()
                                                 + " - already ran: " + actionName);

                  actionContext.setAttribute("_action", actionName);
                  actionsMap.put(actionName, nextActionToRun);
               }
            }
            else
               break;
         }
         catch (Throwable ex)
         {
            // Any throwable from the runner or post-processing becomes a negative message plus the
            // session's fallback entry view, and the loop stops.
            StringBuilder msg = new StringBuilder();
            if (ex instanceof DispatchException)
            {
               msg.append("An error occurred while loading the next screen. ");
               // A DispatchException shows its own message, or its class name plus (no message)
               // when the message is null or empty. Any other throwable gets generic text with a
               // retry hint.
               msg.append((ex.getMessage() != null && ex.getMessage().length() != 0) ? ex.getMessage() : ex.getClass().getName()
                                                                                      + " (no message)");
            }
            else
            {
               msg.append("An unexpected error has occurred. ");
               msg.append("\nUse your browser's Back button to retry.");
            }

            actionMessage.setNegativeContent(msg.toString(), ex);
            log.error(msg.toString(), ex);

            WebDispatchSession webDispatchSession = actionContext.getSession();
            // Setting the fallback here discards whatever the failed pass had set as the next
            // dispatchable.
            View view = webDispatchSession.getFallbackEntryPointView();
            actionResult.setNextDispatchable(view);
            chainingActions = false;
         }
      }

      // remember the view and request data of the subsystem that ran
      if (actionResult.getActionThatRan() != null)
      {
         // Only results whose action maps to a subsystem are remembered. The stored view and
         // request data feed getPreviousWebView when a later action in that subsystem fails
         // validation.
         SubSystem subSystem = CacheManager.getSubSystemCache().determineSubSystem(actionResult.getActionThatRan().getClass());
         if (subSystem != null)
         {
            WebDispatchSession dispatchSession = actionContext.getSession();
            dispatchSession.setPreviousWebView(subSystem, (WebView) actionResult.getNextDispatchable());
            dispatchSession.setPreviousWebRequestData(subSystem, actionContext.getWebRequestData());
         }
      }

      WebView webView = (WebView) actionResult.getNextDispatchable();

      // The account ID is used only in the warning below and stays null when the session has no
      // user token or user.
      String username = null;
      if (this.actionContext.getSession().getLoggedInUserToken() != null && 
			  this.actionContext.getSession().getLoggedInUserToken().getValviZoUser() != null)
      {
			  username = this.actionContext.getSession().getLoggedInUserToken().getValviZoUser().getAccountID();
	  }
      if (actionMessage.hasExceptions())
      {
         log.warn(actionResult.getActionThatRan() + " dispatching" + (username != null ? " user " + username : "") + " to view " + webView.toString() +
                  " with error " + BeanUtils.getShortClassName(actionMessage.getLastSetThrown().getClass()),
                  actionMessage.getLastSetThrown());
      }
      // With cloud printing enabled, a non-empty CloudUploadErrorMessage parameter replaces
      // whatever view the chain chose with the print result view.
      if(SystemProperties.getInstance().isCloudPrinting())
      {
          if(getActionContext().getWebRequestData().hasParameter("CloudUploadErrorMessage") && !StrUtil.isEmpty(getActionContext().getWebRequestData().getParameter("CloudUploadErrorMessage")) )
          {
              actionContext.getSession();
              webView = WebView.netZPrintResult;
          }
      }
      return webView;
   }

   /**
    * Runs once before any action. It may rewrite the _action attribute to force an entry action,
    * and it ends by making the session's user session match this request's session ID.
    */
   private void validateActionRequest(ActionRunner actionRunner)
   {
      // check if they have a session or not (ie. we launched a new one)
      boolean isInitialRequest = actionContext.getWebRequestData().getAttribute("_new_session") != null;

      // now check if they're trying to access a page/action that requires a login
      boolean isUnauthorizedRequest = isUnauthorizedRequestToView();
      // Set only for a new session whose requested action is a session activator; it also exempts
      // the request from the timeout check below.
      boolean okToActivateSession = false;
      // Example: a new session (the _new_session attribute is present) that asks for an action
      // whose isSessionActivator returns true passes straight through. The same session asking for
      // any other action is treated as unauthorized and forced to the entry point.
      if (isInitialRequest && !isUnauthorizedRequest)
      {
         // as long as the action activates a session, we're ok if it's a
         // request directly to an action and not a request to view a page.
         if (isExistingSessionRequired(actionRunner))
         {
            okToActivateSession = true;
         }
         else
         {
            // the action requested doesn't activate a session so this request
            // is taken to be an unauthorized one
            isUnauthorizedRequest = true;
         }
      }

      // check for both unauthorized requests or new session requests
      boolean forceEntryPoint = false;
      // A new session that is not activating always sets reroutedToEntryPoint. An unauthorized
      // request on an existing session is forced to the entry point without setting it, so
      // post-processing then goes by the action's own authorization result.
      if (isInitialRequest && !okToActivateSession)
      {
         forceEntryPoint = true;
         this.reroutedToEntryPoint = true;
      }
      else if (isUnauthorizedRequest)
      {
         StringBuilder logMessage = new StringBuilder("Rerouting to application entry point");

         /* @formatter:off */
         if (isUnauthorizedRequest)
         {
            // user tried to access a view that they're not authorized to see
            String attemptedView = (String) actionContext.getHttpRequest().getAttribute("_bad_jsp_uri");
            // The log names the blocked JSP path taken from the _bad_jsp_uri request attribute.
            if (attemptedView != null)
            {
               logMessage.append(" - detected unauthorized request to a view");
               logMessage.append(" - Requested View: ").append(attemptedView);
            }
            else
            {
               // user tried to execute an action that they're not authorized
               // for
               String attemptedAction = (String) actionContext.getAttribute("_action");

               logMessage.append(" - detected unauthorized request to a non-entry point action");
               logMessage.append(" - Requested Action: ").append(attemptedAction);
            }
         }
         else
         {
            // brand new user and brand new session attempted access
            logMessage.append(" - normal application entry detected");
         }
         /* @formatter:on */

         log.info(logMessage.toString());
         forceEntryPoint = true;
      }

      // check too for sessions that have timed out
      if (!okToActivateSession && actionContext.getSession().isTimedOut())
      {
         // A timed-out session is logged off and given a message, and reroutedToEntryPoint is set.
         // This runs even when the entry point was already forced above.
         forceEntryPoint = true;
         actionContext.getSession().onUserLogoff();
         actionContext.getActionMessage().addToNegativeContent("Login session has timed out");
         this.reroutedToEntryPoint = true;
      }

      // Requests arriving on the configured GTX client TLS port are sent straight to
      // UserLoginAction; all others go to InitialAction.
      if (forceEntryPoint)
      {
         // requests on the TLS client port go to the login action
        if(actionContext.getHttpRequest().getServerPort() == SystemProperties.getInstance().getGTXClientTLSPort()){
            actionContext.setAttribute("_action", Action.getActionName(UserLoginAction.class));
        }else{
            actionContext.setAttribute("_action", Action.getActionName(InitialAction.class));
        }
      }
      
      // otherwise, everything else is cool - we're ok to continue on in.
      actionContext.getSession().ensureUserSessionIsValid(actionContext.getWebRequestData().getSessionID());
   }
   

   /**
    * A request counts as an unauthorized view request exactly when a _bad_jsp_uri attribute is
    * present on the HTTP request. Only whether the value is null is checked.
    */
   private boolean isUnauthorizedRequestToView()
   {
      Object nonAuthJspUri = actionContext.getHttpRequest().getAttribute("_bad_jsp_uri");
      boolean isRequestToJSP = nonAuthJspUri != null;
      return isRequestToJSP;
   }
   

   /**
    * Returns true only when the requested action class has a public isSessionActivator method
    * returning primitive boolean that, called statically, yields true. A missing action name, an
    * unknown class or a missing method all give false.
    */
   private boolean isExistingSessionRequired(ActionRunner actionRunner)
   {
      String actionName = actionRunner.getActionToInvoke(actionContext);
      if (actionName == null)
         return false;

      boolean actionCanActivateSession = false;
      try
      {
         Class<? extends Action> actionClass = actionRunner.findActionClass(actionName);
         // find the static isSessionActivator() in the action class
         Method isSessionActivatorMethod = actionClass.getMethod("isSessionActivator");
         if (isSessionActivatorMethod.getReturnType().equals(boolean.class))
         {

            Object[] args = {};
            try
            {
               // Invoking with a null target works only for a static method. An instance method,
               // or a null result that fails unboxing, throws here, is logged as a broken
               // activator, and leaves the answer false.
               Boolean okToActivate = (Boolean) isSessionActivatorMethod.invoke(null, args);
               if (okToActivate)
                  actionCanActivateSession = true;
            }
            catch (Throwable bad)
            {
               log.warn("Action class has broken session activator method: " + actionClass, bad);
            }
         }
      }
      catch (NoSuchMethodException e)
      {
         // assume that the action does not activate a session
      }
      catch (ClassNotFoundException e)
      {
         // ignore
      }
      return actionCanActivateSession;
   }

   /**
    * Runs after each action inside the dispatch loop and settles the result's next dispatchable.
    * Exceptions it throws are caught by the loop and become the fallback entry view.
    */
   private void performPostProcessingDataUpdates(ActionResult actionResult) throws DispatchException
   {
      WebDispatchSession webDispatchSession = actionContext.getSession();
      String sessionID = actionContext.getWebRequestData().getSessionID();

      // The subsystem comes from the class of the action that just ran. It supplies both the entry
      // view and the key for the previous view stored in the session.
      SubSystem subSystem = CacheManager.getSubSystemCache().determineSubSystem(actionResult.getActionThatRan().getClass());
      if (subSystem == null && log.isDebugEnabled())
         log.debug("Action " + actionResult.getActionThatRan() + " is not tied to a subsystem!");

      // Forced entry-point requests and unauthorized results both end at the subsystem entry view.
      // The message depends on whether the session's user session still matches this session ID.
      if (this.reroutedToEntryPoint || !actionResult.isAuthorized())
      {
         if (!actionResult.isAuthorized())
         {
            if (!webDispatchSession.isUserSessionValid(sessionID))
            {
               // according to the current user session object, their session
               // is no longer valid
               actionContext.getActionMessage().setNegativeContent("Your session has expired.");
               actionContext.getActionMessage().addToNegativeContent("Please login to the system.");
            }
            else
            {
               // looks like this particular user isn't allowed to access the
               // requested resource - send 'em to the subsystem entry point
               actionContext.getActionMessage().setNegativeContent("You are not authorized to access that resource.");
               actionContext.getActionMessage().addToNegativeContent("Reason: Insufficient Permissions.");
               log.warn("Unauthorized access for " + actionResult.getActionThatRan() + " - sending to login screen");
            }
         }

         View entryView = subSystem.getEntryView();
         if (entryView == null)
            log.warn("Failed to find a default entry view for subsystem: " + subSystem.getName());
         actionResult.setNextDispatchable(entryView);
      }
      else
      {
         // An unvalidated result goes back to the subsystem's previous view, or to its entry view
         // when none was stored. The context is marked as returning, so the dispatch loop stops
         // after this pass.
         if (!actionResult.isValidated() || actionContext.isReturningToPreviousPage())
         {
            // let's assume that this causes a return to the previous page.
            View prevView = null;

            // get the previous view of the current subsystem
            prevView = webDispatchSession.getPreviousWebView(subSystem);
            if (prevView == null)
               prevView = subSystem.getEntryView();

            actionResult.setNextDispatchable(prevView);
            actionContext.setReturningToPreviousPage(subSystem);
         }

         if (actionResult.getNextDispatchable() == null)
         {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("Processed ").append(actionResult.getActionThatRan());
            errorMsg.append(" but no next view/action was set. This means that one of the following occurred:\n");
            errorMsg.append("1) The Action executed but failed to return a valid (ie. non-null) view/action.\n");
            errorMsg.append("2) The Action failed to validate and there was no previous view to get.");

            throw new DispatchException(errorMsg.toString());
         }

         // if the next view is a STATIC view
         if (actionResult.getNextDispatchable() instanceof WebView)
         {
            // CSS, HTML, JS and JSP views are checked by opening their path as a servlet context
            // resource. A null stream means the file is missing, and dispatch stops with a
            // DispatchException; other view types are not checked.
            WebView view = (WebView) actionResult.getNextDispatchable();

            // check that this file exists
            if (view.getViewType().equals(ViewType.CSS) || view.getViewType().equals(ViewType.HTML)
                || view.getViewType().equals(ViewType.JS) || view.getViewType().equals(ViewType.JSP))
            {
               String fullPath = view.getPathName();
               InputStream inputStream = servletContext.getResourceAsStream(fullPath);
               if (inputStream == null)
                  throw new DispatchException("The specified view does not exist: " + fullPath);

               try
               {
                  // The stream is opened only to test that the file exists, so it is closed at
                  // once and a failure to close is ignored.
                  inputStream.close();
               }
               catch (IOException e)
               {
                  // we tried.
               }
            }

            // set what view we're going to, note we do not update our state as yet - we're waiting
            // until the end.
            actionContext.setAttribute("_view", actionResult.getNextDispatchable());
         }
      }
   }

}
