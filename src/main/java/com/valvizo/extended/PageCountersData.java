package com.valvizo.extended;

/**
 * The page counters of a print job, from the page count protocol that was recorded for it. The
 * load balancer, which is handed them, does not look into them, so the protocol is not parsed.
 */
public class PageCountersData {

    public static PageCountersData generateFromProtocol(String protocol) {
        // The protocol text is ignored; the answer is always an empty instance.
        return new PageCountersData();
    }
}
