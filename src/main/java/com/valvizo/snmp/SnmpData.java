package com.valvizo.snmp;

import java.io.Serializable;

/**
 * Where the printer of a print queue answers SNMP: its host name and community, as GTX hands them
 * to the print agent that reads the printer's status.
 */
public class SnmpData implements Serializable {
    /**
     * Kept fixed so serialized copies stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String host;
    private final String community;

    public SnmpData(String host, String community) {
        this.host = host;
        this.community = community;
    }

    public String getHost() {
        return host;
    }

    public String getCommunity() {
        return community;
    }
}
