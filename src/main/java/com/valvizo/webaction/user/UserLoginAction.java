package com.valvizo.webaction.user;

import com.valvizo.dispatch.Dispatchable;
import com.valvizo.dispatch.view.WebView;

/**
 * Shows the login page, the entry point of the user pages (users sign in through the web client
 * of their workstation, which opens the pages with their user key).
 */
public class UserLoginAction extends UserBaseAction {

    /**
     * Open to everyone, because the login page must be reachable without a logged-in user.
     */
    @Override
    public boolean authorize() {
        return true;
    }

    @Override
    public boolean validate() {
        // The page takes no input to check.
        return true;
    }

    @Override
    public Dispatchable execute() {
        return WebView.userLoginView;
    }
}
