package com.valvizo.value;

/**
 * A queue rule of a print server.
 */
public class QRule extends DataTransferObject {
	private static final long serialVersionUID = 1L;
}
