package com.valvizo.dispatch.action;

import com.valvizo.dispatch.ChainedAction;
import com.valvizo.dispatch.Dispatchable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every action the dispatcher runs: it is authorized, then validated, then executed, and
 * answers with what to dispatch to next. An action's name is its class name.
 */
public abstract class Action implements Dispatchable {
    /**
     * Named after the concrete subclass, so log lines show which action wrote them.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    public static String getActionName(Class<? extends Action> actionClass) {
        // The fully qualified class name. It is the same form as the "_action" attribute that
        // WebActionContext builds from the request path.
        return actionClass.getName();
    }

    /** Makes the dispatcher run the given action next. */
    public static Dispatchable getDispatchable(Class<? extends Action> actionClass) {
        return new ChainedAction(actionClass);
    }

    public String getActionName() {
        // Uses the runtime class, so a subclass answers its own name.
        return getActionName(getClass());
    }

    /** Whether the current user may run this action. */
    public abstract boolean authorize();

    /** Whether the request's input is good enough to execute. */
    public abstract boolean validate();

    /** Does the work and answers the next view or action. */
    public abstract Dispatchable execute();

    @Override
    public String toString() {
        return getActionName();
    }
}
