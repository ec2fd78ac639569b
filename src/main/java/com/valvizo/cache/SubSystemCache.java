package com.valvizo.cache;

import com.valvizo.dispatch.action.Action;
import com.valvizo.dispatch.action.InitialAction;
import com.valvizo.dispatch.subsystem.SubSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which subsystem of the web application each action belongs to: the entry action and the user
 * actions (package com.valvizo.webaction.user) are the User subsystem.
 */
public class SubSystemCache {
    private static final String USER_ACTION_PACKAGE = "com.valvizo.webaction.user";

    private final Map<Class<? extends Action>, SubSystem> subSystems = new ConcurrentHashMap<>();

    /** The subsystem of the action class, or null when it belongs to none. */
    public SubSystem determineSubSystem(Class<? extends Action> actionClass) {
        // Only User results are stored, so an action that belongs to no subsystem is checked again
        // on each call.
        SubSystem subSystem = subSystems.get(actionClass);
        if (subSystem == null && (actionClass == InitialAction.class
                || USER_ACTION_PACKAGE.equals(actionClass.getPackage().getName()))) {
            subSystem = SubSystem.User;
            subSystems.put(actionClass, subSystem);
        }
        return subSystem;
    }
}
