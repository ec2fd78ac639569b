package com.valvizo.value;

/**
 * The link of a mobile (cloud) print user name to a ValviZo account; print jobs refer to it by key.
 */
public class MobileUserLink extends DataTransferObject {
	private static final long serialVersionUID = 1L;
}
