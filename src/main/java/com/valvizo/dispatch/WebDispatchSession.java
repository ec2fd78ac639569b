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
 * user and the HTTP session id it logged in under, and the last view of each subsystem.
 */
public class WebDispatchSession
{
   private ValviZoUserToken loggedInUserToken;
   private String userSessionID;
   private final Map<SubSystem, WebView> previousWebViews = new HashMap<>();

   /**
    * Keeps the HTTP session id current at login. isUserSessionValid later accepts only this id, so
    * a later request under a different id counts as not logged in.
    */
   public synchronized void onUserAuthorized(ValviZoUserToken token, WebRequestData webRequestData)
   {
      this.loggedInUserToken = token;
      this.userSessionID = webRequestData.getSessionID();
   }

   /**
    * Clears the user and every subsystem's last view together, so no view saved during the ended
    * login is returned to afterwards.
    */
   public synchronized void onUserLogoff()
   {
      loggedInUserToken = null;
      userSessionID = null;
      previousWebViews.clear();
   }

   public synchronized ValviZoUserToken getLoggedInUserToken()
   {
      return loggedInUserToken;
   }

   /** A user logged in, but the token no longer holds. */
   public synchronized boolean isTimedOut()
   {
      // Tells an expired login apart from no login at all. With no user this is false.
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
      // Does nothing when nobody is logged in, so the saved views survive. Otherwise an expired
      // token or a changed session id ends the login.
      if (loggedInUserToken != null && !isUserSessionValid(sessionID))
         onUserLogoff();
   }

   /** The view to show when nothing better is known: the login page. */
   public View getFallbackEntryPointView()
   {
      // Not synchronized, because it reads only a constant.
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

   /** Not kept: nothing reads a subsystem's last request data. */
   public void setPreviousWebRequestData(SubSystem subSystem, WebRequestData webRequestData)
   {
   }

   /** Not kept: nothing reads the session's attributes. */
   public void setSessionAttribute(String key, Object value)
   {
   }
}
