package com.valvizo.dispatch;

import com.valvizo.dispatch.data.WebRequestData;
import com.valvizo.dispatch.subsystem.SubSystem;
import com.valvizo.dispatch.view.View;
import com.valvizo.dispatch.view.WebView;
import com.valvizo.extended.ValviZoUserToken;

import java.util.HashMap;
import java.util.Map;

/**
 * What the dispatcher keeps for one browser session (it lives in the HTTP session): the logged-in
 * user and the HTTP session id it logged in under, the last view and request data of each subsystem,
 * and the session's own attributes.
 */
public class WebDispatchSession
{
   private ValviZoUserToken loggedInUserToken;
   private String userSessionID;
   private final Map<SubSystem, WebView> previousWebViews = new HashMap<>();
   private final Map<SubSystem, WebRequestData> previousWebRequestData = new HashMap<>();
   private final Map<String, Object> sessionAttributes = new HashMap<>();

   public synchronized void onUserAuthorized(ValviZoUserToken token, WebRequestData webRequestData)
   {
      this.loggedInUserToken = token;
      this.userSessionID = webRequestData.getSessionID();
   }

   public synchronized void onUserLogoff()
   {
      loggedInUserToken = null;
      userSessionID = null;
      previousWebViews.clear();
      previousWebRequestData.clear();
      sessionAttributes.clear();
   }

   public synchronized ValviZoUserToken getLoggedInUserToken()
   {
      return loggedInUserToken;
   }

   /** A user logged in, but the token no longer holds. */
   public synchronized boolean isTimedOut()
   {
      return loggedInUserToken != null && !loggedInUserToken.isValidToken();
   }

   /** A user with a valid token is logged in under the given HTTP session. */
   public synchronized boolean isUserSessionValid(String sessionID)
   {
      return loggedInUserToken != null && loggedInUserToken.isValidToken() && sessionID != null
             && sessionID.equals(userSessionID);
   }

   /** Logs off a user whose login does not hold for the given HTTP session. */
   public synchronized void ensureUserSessionIsValid(String sessionID)
   {
      if (loggedInUserToken != null && !isUserSessionValid(sessionID))
         onUserLogoff();
   }

   /** The view to show when nothing better is known: the login page. */
   public View getFallbackEntryPointView()
   {
      return WebView.userLoginView;
   }

   public synchronized WebView getPreviousWebView(SubSystem subSystem)
   {
      return previousWebViews.get(subSystem);
   }

   public synchronized void setPreviousWebView(SubSystem subSystem, WebView webView)
   {
      previousWebViews.put(subSystem, webView);
   }

   public synchronized void setPreviousWebRequestData(SubSystem subSystem, WebRequestData webRequestData)
   {
      previousWebRequestData.put(subSystem, webRequestData);
   }

   public synchronized void setSessionAttribute(String key, Object value)
   {
      sessionAttributes.put(key, value);
   }
}
