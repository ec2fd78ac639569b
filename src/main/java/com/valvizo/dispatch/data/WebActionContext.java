package com.valvizo.dispatch.data;

import com.valvizo.dispatch.WebDispatchSession;
import com.valvizo.dispatch.subsystem.SubSystem;
import com.valvizo.extended.ValviZoUserToken;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Everything an action sees of one web request: the request and its data, the dispatch session,
 * the messages for the user and the cookies to send back with the response.
 */
public class WebActionContext {
    /** Requests to .../action/a/b/Name run the action class com.valvizo.webaction.a.b.Name. */
    private static final String ACTION_PATH = "/action/";
    private static final String ACTION_PACKAGE = "com.valvizo.webaction.";
    /**
     * The class name serves as the key, so each HTTP session holds exactly one dispatch session.
     */
    private static final String SESSION_KEY = WebDispatchSession.class.getName();

    private final HttpServletRequest request;
    private final WebRequestData webRequestData;
    private final ActionMessage actionMessage = new ActionMessage();
    private final List<Cookie> cookies = new ArrayList<>();
    private SubSystem returningToSubSystem;

    private WebActionContext(HttpServletRequest request) {
        this.request = request;
        this.webRequestData = new WebRequestData(request);
    }

    /**
     * Marks a request that starts a new HTTP session with the attribute "_new_session" and names
     * the action its path asks for in the attribute "_action".
     */
    public static WebActionContext createFromRequest(HttpServletRequest request) {
        // getSession(true) creates the session when there is none. isNew is true only for the
        // request that created it.
        if (request.getSession(true).isNew()) {
            request.setAttribute("_new_session", Boolean.TRUE);
        }
        WebActionContext context = new WebActionContext(request);
        // Stores the same object that actions fill, so messages added later still reach the views.
        context.setAttribute("actionMessage", context.actionMessage);

        // For example, servlet path "/action" with path info "/user/UserLoginAction" gives
        // "/action/user/UserLoginAction", which names com.valvizo.webaction.user.UserLoginAction.
        String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
        int at = path.indexOf(ACTION_PATH);
        // The first "/action/" in the path counts. A path without it sets no "_action" attribute.
        if (at >= 0) {
            context.setAttribute("_action", ACTION_PACKAGE + path.substring(at + ACTION_PATH.length()).replace('/', '.'));
        }
        return context;
    }

    public HttpServletRequest getHttpRequest() {
        return request;
    }

    public HttpSession getHttpSession() {
        return request.getSession();
    }

    /** The dispatch session of this browser session, made on first use. */
    public WebDispatchSession getSession() {
        HttpSession httpSession = getHttpSession();
        // Locking on the HTTP session makes concurrent first requests share one dispatch session
        // instead of each creating its own.
        synchronized (httpSession) {
            WebDispatchSession session = (WebDispatchSession) httpSession.getAttribute(SESSION_KEY);
            if (session == null) {
                session = new WebDispatchSession();
                httpSession.setAttribute(SESSION_KEY, session);
            }
            return session;
        }
    }

    public ValviZoUserToken getLoggedInUserToken() {
        return getSession().getLoggedInUserToken();
    }

    public WebRequestData getWebRequestData() {
        return webRequestData;
    }

    public ActionMessage getActionMessage() {
        return actionMessage;
    }

    public Object getAttribute(String key) {
        return webRequestData.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        webRequestData.setAttribute(key, value);
    }

    /** Adds a cookie to send back with the response. */
    public void addCookie(Cookie cookie) {
        // Only collected here; nothing in this class adds them to the response.
        cookies.add(cookie);
    }

    /** The cookies to send back with the response. */
    public List<Cookie> getCookies() {
        return cookies;
    }

    public boolean isReturningToPreviousPage() {
        return returningToSubSystem != null;
    }

    /** The request goes back to the previous view of the given subsystem. */
    public void setReturningToPreviousPage(SubSystem subSystem) {
        this.returningToSubSystem = subSystem;
    }
}
