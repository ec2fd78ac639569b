/*
 * Builds a name selection from the logged-in user's account ID, asks PrintJobDataBean for the
 * matching jobs under the key of the client settings that UserBaseAction resolves, and returns the
 * same view whether or not loading succeeds.
 */
package com.valvizo.webaction.user;

import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.dispatch.Dispatchable;
import com.valvizo.dispatch.view.WebView;
import com.valvizo.exception.DataAccessException;
import com.valvizo.types.MessageIdentifierType;
import com.valvizo.value.NameSelection;

/**
 * Shows the logged-in user's print jobs waiting on the queues of the user's web client location
 * (request attribute "printJobs").
 */
public class UserPrintJobSelectionAction extends UserBaseAction {

    @Override
    public boolean authorize() {
        // execute reads the token's user without a null check, so this refusal is what keeps it
        // from running without a logged-in user.
        return getWebContext().getLoggedInUserToken() != null;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public Dispatchable execute() {
        NameSelection nameSelection = new NameSelection();
        nameSelection.setNameType(MessageIdentifierType.UsernameIdentifier);
        nameSelection.setNameValue(getWebContext().getLoggedInUserToken().getValviZoUser().getAccountID());
        try {
            getWebRequestData().setAttribute("printJobs",
                    new PrintJobDataBean().getPrintJobsForNameSelection(getClientSettings().getKey(), false, nameSelection));
        } catch (DataAccessException ex) {
            // A load failure is caught and shown as a negative message, so the page still renders,
            // just without the printJobs attribute.
            getActionMessage().addToNegativeContent("Error loading print jobs: " + ex.getMessage(), ex);
        }
        return WebView.userPrintJobSelectionView;
    }
}
