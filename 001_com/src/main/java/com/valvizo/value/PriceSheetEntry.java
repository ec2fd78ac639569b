package com.valvizo.value;

/**
 * One entry of a price sheet.
 */
public class PriceSheetEntry extends DataTransferObject {
	private static final long serialVersionUID = 1L;
}
