package com.valvizo.dispatch.view;

import com.valvizo.dispatch.Dispatchable;

/**
 * A page (or other answer) the dispatcher can show at the end of a request.
 */
public interface View extends Dispatchable {
}
