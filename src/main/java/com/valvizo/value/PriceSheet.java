package com.valvizo.value;

/**
 * A price sheet that print queues use to price their jobs; its entries hang off its key.
 */
public class PriceSheet extends DataTransferObject {
	/**
	 * Adds no fields; its key comes from DataTransferObject.
	 */
	private static final long serialVersionUID = 1L;
}
