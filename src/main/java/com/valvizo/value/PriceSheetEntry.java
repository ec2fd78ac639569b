package com.valvizo.value;

import com.valvizo.extended.Price;

/**
 * One entry of a price sheet: the price of a page printed in colour or not, duplex or not; or,
 * when it has a card prefix, the price multiplier (e.g. "0.5") for card numbers starting with it.
 */
public class PriceSheetEntry extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private boolean color;
	private boolean duplex;
	/**
	 * Starts at Price.Zero rather than null, so an entry built without a price reads as free, not
	 * as missing.
	 */
	private Price pagePrice = Price.Zero;
	private String cardPrefix;
	/**
	 * Kept as text, for example "0.5"; nothing in this class parses it.
	 */
	private String multiplier;

	public boolean isColor() {
		return color;
	}

	public void setColor(boolean color) {
		this.color = color;
	}

	public boolean isDuplex() {
		return duplex;
	}

	public void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}

	public Price getPagePrice() {
		return pagePrice;
	}

	public void setPagePrice(Price pagePrice) {
		this.pagePrice = pagePrice;
	}

	public String getCardPrefix() {
		return cardPrefix;
	}

	public void setCardPrefix(String cardPrefix) {
		this.cardPrefix = cardPrefix;
	}

	public String getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(String multiplier) {
		this.multiplier = multiplier;
	}
}
