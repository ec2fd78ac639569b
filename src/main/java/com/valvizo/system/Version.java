package com.valvizo.system;

/**
 * The program's version, sent to the cloud services with each request.
 */
public final class Version {

    /**
     * Returned unchanged by getFullVersion on every call.
     */
    private static final String FULL_VERSION = "1.0";

    /**
     * Private so that the class only carries its static version and is never instantiated.
     */
    private Version() {
    }

    public static String getFullVersion() {
        return FULL_VERSION;
    }
}
