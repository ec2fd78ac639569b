package com.valvizo.dispatch;

import com.valvizo.dispatch.action.Action;

/**
 * The answer of an action that hands the request on to another action class, which the dispatcher
 * runs next.
 */
public class ChainedAction implements Dispatchable
{
   private final Class<? extends Action> delegate;

   /**
    * The delegate's name becomes the next "_action"; chaining to a name already reached throws
    * DispatchException.
    */
   public ChainedAction(Class<? extends Action> delegate)
   {
      this.delegate = delegate;
   }

   public Class<? extends Action> getDelegate()
   {
      return delegate;
   }
}
