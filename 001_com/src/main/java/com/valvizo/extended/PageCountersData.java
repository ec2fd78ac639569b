package com.valvizo.extended;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page counters of a print job, read from the page count protocol that was recorded for it:
 * entries "counter=count" separated by ';' or line breaks, e.g. "color=2;mono=5". Entries that
 * are not of that form are skipped.
 */
public class PageCountersData {
    private final Map<String, Integer> counters = new LinkedHashMap<>();

    public static PageCountersData generateFromProtocol(String protocol) {
        PageCountersData pageCounters = new PageCountersData();
        if (protocol != null) {
            for (String entry : protocol.split("[;\\r\\n]+")) {
                int separator = entry.indexOf('=');
                if (separator > 0) {
                    try {
                        pageCounters.counters.put(entry.substring(0, separator).trim(),
                                Integer.valueOf(entry.substring(separator + 1).trim()));
                    } catch (NumberFormatException notACount) {
                        // skipped, as the class says
                    }
                }
            }
        }
        return pageCounters;
    }
}
