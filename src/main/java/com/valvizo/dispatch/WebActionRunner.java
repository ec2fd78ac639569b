/*
 * Builds the named action by reflection through its no-argument constructor, defaulting to
 * InitialAction, binds the request context to it and records in the ActionResult how far the steps
 * got.
 */
package com.valvizo.dispatch;

import com.valvizo.dispatch.action.Action;
import com.valvizo.dispatch.action.InitialAction;
import com.valvizo.dispatch.action.WebAction;
import com.valvizo.dispatch.data.ActionResult;
import com.valvizo.dispatch.data.WebActionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the requested web action on a request: creates it, then authorizes, validates and executes
 * it, stopping at the first step that fails, and tells the result.
 */
public class WebActionRunner extends ActionRunner
{
   private static final Logger log = LoggerFactory.getLogger(WebActionRunner.class);

   /**
    * When false, authorize() is never called and every action counts as authorized.
    */
   private final boolean requireAuthorization;

   public WebActionRunner(boolean requireAuthorization)
   {
      this.requireAuthorization = requireAuthorization;
   }

   public ActionResult process(WebActionContext actionContext) throws DispatchException
   {
      String actionName = getActionToInvoke(actionContext);
      if (actionName == null)
         actionName = Action.getActionName(InitialAction.class);

      WebAction action;
      try
      {
         // A name that is no class, or a class that is not an Action (asSubclass) or not a
         // WebAction (the cast), ends up as an unknown action.
         action = (WebAction) findActionClass(actionName).getDeclaredConstructor().newInstance();
      }
      catch (ClassNotFoundException | ClassCastException e)
      {
         throw new DispatchException("Unknown action: " + actionName);
      }
      catch (ReflectiveOperationException e)
      {
         // ClassNotFoundException is itself a ReflectiveOperationException, so the catch above
         // must come first; this one takes constructor and instantiation failures.
         throw new DispatchException("Cannot create action: " + actionName, e);
      }
      log.debug("Running action {}", actionName);
      // authorize, validate and execute all reach the request through this context, so it has to
      // be set before any of them runs.
      action.setWebContext(actionContext);

      ActionResult result = new ActionResult();
      result.setActionThatRan(action);
      boolean authorized = !requireAuthorization || action.authorize();
      result.setAuthorized(authorized);
      // An unauthorized result keeps validated false and has no next dispatchable.
      if (!authorized)
         return result;

      result.setValidated(action.validate());
      // When validation fails, execute() is not called and the next dispatchable stays null.
      if (result.isValidated())
         result.setNextDispatchable(action.execute());
      return result;
   }
}
