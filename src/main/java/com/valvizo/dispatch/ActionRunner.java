package com.valvizo.dispatch;

import com.valvizo.dispatch.action.Action;
import com.valvizo.dispatch.data.WebActionContext;

/**
 * Finds the action a request asks for: its name is the "_action" attribute of the context (set from
 * the request path, or by the dispatcher when it reroutes or chains), and the name is the action's
 * class name.
 */
public abstract class ActionRunner
{
   public String getActionToInvoke(WebActionContext actionContext)
   {
      return (String) actionContext.getAttribute("_action");
   }

   /**
    * Loads the class without running its static initializers; asSubclass throws ClassCastException
    * for a class that is not an Action.
    */
   public Class<? extends Action> findActionClass(String actionName) throws ClassNotFoundException
   {
      return Class.forName(actionName, false, ActionRunner.class.getClassLoader()).asSubclass(Action.class);
   }
}
