package com.valvizo.dispatch.data;

import com.valvizo.dispatch.Dispatchable;
import com.valvizo.dispatch.action.Action;

/**
 * What running one action gave: the action, whether it was authorized and validated, and the view
 * or action to dispatch to next.
 */
public class ActionResult {
    private Action actionThatRan;
    /**
     * False until it is set, so an unset result reads as not authorized and not validated.
     */
    private boolean authorized;
    private boolean validated;
    /**
     * Null until it is set.
     */
    private Dispatchable nextDispatchable;

    public Action getActionThatRan() {
        return actionThatRan;
    }

    public void setActionThatRan(Action actionThatRan) {
        this.actionThatRan = actionThatRan;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public Dispatchable getNextDispatchable() {
        return nextDispatchable;
    }

    public void setNextDispatchable(Dispatchable nextDispatchable) {
        this.nextDispatchable = nextDispatchable;
    }
}
