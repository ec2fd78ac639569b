package com.valvizo.extended;

import java.io.Serializable;

/**
 * What a print agent sends to move a current print job to another queue.
 */
public class PrintJobRedirectData implements Serializable {
    private static final long serialVersionUID = 1L;
}
