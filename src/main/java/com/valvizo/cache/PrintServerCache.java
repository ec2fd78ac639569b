package com.valvizo.cache;

import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.value.PrintServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The names of the print servers by key, read from the database. A key it does not hold makes it
 * read them all again, so a print server stored since is found.
 */
public class PrintServerCache {

    private static final Logger log = LoggerFactory.getLogger(PrintServerCache.class);

    private final Map<Integer, String> names = new ConcurrentHashMap<>();

    /**
     * The name of the print server, or null when none has the key or the database cannot be read.
     */
    public String getPrintServerName(int printServerKey) {
        // Each miss reloads all servers, so every lookup of a key no server has reads the database
        // again.
        String name = names.get(printServerKey);
        if (name == null) {
            load();
            name = names.get(printServerKey);
        }
        return name;
    }

    /**
     * Entries are only added or overwritten, never removed, so a server deleted from the database
     * still answers with its name.
     */
    private synchronized void load() {
        try {
            for (PrintServer printServer : new PrintServerDataBean().getAllPrintServers()) {
                names.put(printServer.getKey(), printServer.getPrintServerName());
            }
        } catch (DataAccessException e) {
            log.error("Could not read the print servers", e);
        }
    }
}
