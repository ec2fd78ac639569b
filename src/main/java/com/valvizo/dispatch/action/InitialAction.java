package com.valvizo.dispatch.action;

import com.valvizo.webaction.user.UserLoginAction;

/**
 * The application's entry point: runs when a request names no action, or when the dispatcher
 * reroutes a new or unauthorized request, and shows the entry (login) view as the login action does.
 */
public class InitialAction extends UserLoginAction {
}
