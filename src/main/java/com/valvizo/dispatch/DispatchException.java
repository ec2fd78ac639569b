package com.valvizo.dispatch;

/**
 * Raised when a request cannot be dispatched: an unknown action, an action that cannot be created,
 * a missing view or a broken chain of actions.
 */
public class DispatchException extends Exception
{
   private static final long serialVersionUID = 1L;

   public DispatchException(String message)
   {
      super(message);
   }

   /**
    * Used when a reflection failure should stay attached as the cause.
    */
   public DispatchException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
