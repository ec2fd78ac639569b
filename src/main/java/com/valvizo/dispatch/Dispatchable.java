package com.valvizo.dispatch;

/**
 * Something the dispatcher can go to next: a view to show, or an action to run.
 */
public interface Dispatchable
{
}
