package com.valvizo.dispatch.action;

import com.valvizo.dispatch.data.ActionMessage;
import com.valvizo.dispatch.data.WebActionContext;
import com.valvizo.dispatch.data.WebRequestData;
import com.valvizo.validator.Validator;

/**
 * An action run on a web request: it reaches the request, the session and the messages for the
 * user through its context.
 */
public abstract class WebAction extends Action {
    /**
     * Null until setWebContext is called, so the getters below fail if they are called before
     * that.
     */
    private WebActionContext webContext;

    /** Set by the runner before the action is authorized. */
    public void setWebContext(WebActionContext webContext) {
        this.webContext = webContext;
    }

    public WebActionContext getWebContext() {
        return webContext;
    }

    public WebRequestData getWebRequestData() {
        return webContext.getWebRequestData();
    }

    public ActionMessage getActionMessage() {
        return webContext.getActionMessage();
    }

    /** Puts the validator's errors into the messages for the user; true when there were none. */
    protected boolean checkValidator(Validator validator) {
        // Adds every error, even when the validator reports itself valid.
        for (String error : validator.getErrors()) {
            getActionMessage().addToNegativeContent(error);
        }
        // The answer comes from the validator, not from whether any errors were added.
        return validator.isValid();
    }
}
