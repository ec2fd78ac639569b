package com.valvizo.value;

/**
 * A pay point: the place whose pay stations release and charge print jobs.
 */
public class PayPoint extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads false when never set, as any boolean field does.
	 */
	private boolean requireClient;

	public boolean isRequireClient() {
		return requireClient;
	}

	public void setRequireClient(boolean requireClient) {
		this.requireClient = requireClient;
	}
}
