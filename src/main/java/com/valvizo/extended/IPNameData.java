package com.valvizo.extended;

import java.util.HashMap;
import java.util.Map;

/**
 * The names given to known IP addresses, so a print job sent from such an address shows that
 * name as its machine name.
 */
public class IPNameData {
    private final Map<String, String> namesByIP;

    public IPNameData(Map<String, String> namesByIP) {
        // A copy, so later changes to the caller's map do not show here.
        this.namesByIP = new HashMap<>(namesByIP);
    }

    /**
     * Whether the address has a name; never for null.
     */
    public boolean hasIP(String ip) {
        // Even a null key in the given map never matches.
        return ip != null && namesByIP.containsKey(ip);
    }

    public String getName(String ip) {
        // Null when the address has no name.
        return namesByIP.get(ip);
    }
}
