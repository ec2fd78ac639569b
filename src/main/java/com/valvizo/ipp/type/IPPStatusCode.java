package com.valvizo.ipp.type;

/**
 * The status-code of an IPP response (RFC 8011 section 4.1.6 and appendix B).
 */
public final class IPPStatusCode {

    private final int code;

    public IPPStatusCode(int code) {
        this.code = code;
    }

    /** True for the successful-ok range 0x0000-0x00FF. */
    public boolean isSuccessful() {
        // Also counts the successful-ok variants with ignored, substituted or conflicting
        // attributes.
        return code >= 0x0000 && code <= 0x00FF;
    }

    @Override
    public String toString() {
        // Four hex digits, as shown in log messages; e.g. code 1024 gives "0x0400".
        return String.format("0x%04X", code);
    }
}
