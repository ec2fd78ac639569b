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

   public Class<? extends Action> findActionClass(String actionName) throws ClassNotFoundException
   {
      // load without initialising, so a name that is no action runs no code
      Class<?> found = Class.forName(actionName, false, ActionRunner.class.getClassLoader());
      if (!Action.class.isAssignableFrom(found))
         throw new ClassNotFoundException(actionName + " is not an action");
      return found.asSubclass(Action.class);
   }
}
