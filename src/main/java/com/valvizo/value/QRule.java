package com.valvizo.value;

/**
 * A queue rule of a print server. Print jobs keep the keys of the rules they matched, and a queue
 * names the rule whose jobs it deletes.
 */
public class QRule extends DataTransferObject {
	/**
	 * Adds no fields; jobs and queues hold only its key.
	 */
	private static final long serialVersionUID = 1L;
}
