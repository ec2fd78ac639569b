package com.valvizo.dispatch.view;

/**
 * How a view is answered: a file of the web application (style sheet, HTML page, script, JSP page)
 * or a redirect to the URL in the request attribute "returnUri".
 */
public enum ViewType {
    CSS,
    HTML,
    JS,
    JSP,
    /**
     * Has no path; the target comes from the "returnUri" attribute.
     */
    REDIRECT
}
