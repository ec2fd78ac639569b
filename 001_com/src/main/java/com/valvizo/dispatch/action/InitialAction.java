package com.valvizo.dispatch.action;

import com.valvizo.dispatch.Dispatchable;

/**
 * The application's entry point: runs when a request names no action, or when the dispatcher
 * reroutes a new or unauthorized request, and shows the entry (login) view.
 */
public class InitialAction extends WebAction {
    @Override
    public boolean authorize() {
        return true;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public Dispatchable execute() {
        return getWebContext().getSession().getFallbackEntryPointView();
    }
}
