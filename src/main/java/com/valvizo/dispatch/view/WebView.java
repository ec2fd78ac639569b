package com.valvizo.dispatch.view;

/**
 * The views of the web application: each has a name, a type and, for files, its path in the web
 * application (the servlet context's resources). The pages are HTML templates whose ${...} places
 * the dispatch servlet fills in.
 */
public class WebView implements View {
    /** Redirects the browser to the URL in the request attribute "returnUri". */
    public static final WebView redirectView = new WebView("redirectView", ViewType.REDIRECT, null);
    /** The login page: the entry view of the user pages. */
    public static final WebView userLoginView = new WebView("userLoginView", ViewType.HTML, "/WEB-INF/views/user/login.html");
    public static final WebView userAddValueView = new WebView("userAddValueView", ViewType.HTML, "/WEB-INF/views/user/addValue.html");
    public static final WebView userCreditCardConfirm = new WebView("userCreditCardConfirm", ViewType.HTML, "/WEB-INF/views/user/creditCardConfirm.html");
    /** Posts the deposit to the payment gateway's own page (postUrl with postParameter). */
    public static final WebView userCreditCardPost = new WebView("userCreditCardPost", ViewType.HTML, "/WEB-INF/views/user/creditCardPost.html");
    /** The user's print jobs waiting at the location. */
    public static final WebView userPrintJobSelectionView = new WebView("userPrintJobSelectionView", ViewType.HTML, "/WEB-INF/views/user/printJobSelection.html");
    /** The result of a cloud (NetZPrint) upload. */
    public static final WebView netZPrintResult = new WebView("netZPrintResult", ViewType.HTML, "/WEB-INF/views/netzprint/result.html");

    private final String name;
    private final ViewType viewType;
    /**
     * Null for the redirect view, which has no file.
     */
    private final String pathName;

    /**
     * Private, so the constants above are the only views. Since equals is not overridden, views
     * compare by identity.
     */
    private WebView(String name, ViewType viewType, String pathName) {
        this.name = name;
        this.viewType = viewType;
        this.pathName = pathName;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public String getPathName() {
        return pathName;
    }

    @Override
    public String toString() {
        // Gives the view's name, so logs and the Dispatchable chain show it readably.
        return name;
    }
}
