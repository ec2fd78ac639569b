package com.valvizo.cache;

import com.valvizo.databean.ParamDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.IPNameData;
import com.valvizo.value.Param;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The names given to known IP addresses: the Param rows of section "IPName", each named by an IP
 * address with the machine name as its value, read from the database on first use.
 */
public class IPNameDataCache {

    private static final Logger log = LoggerFactory.getLogger(IPNameDataCache.class);

    private static final String SECTION = "IPName";

    private IPNameData ipNameData;

    /**
     * Never null: when the database cannot be read, no names answer and the next call tries again.
     */
    public synchronized IPNameData getIpNameData() {
        if (ipNameData == null) {
            try {
                Map<String, String> namesByIP = new HashMap<>();
                // The map is keyed by Param name, so when two rows name the same IP address the
                // later one in the list wins.
                for (Param param : new ParamDataBean().getParams(SECTION, null)) {
                    namesByIP.put(param.getName(), param.getValue());
                }
                ipNameData = new IPNameData(namesByIP);
            } catch (DataAccessException e) {
                log.error("Could not read the IP names", e);
                // Returned but not stored, so the field stays null. Once a read succeeds the names
                // are kept for good, and rows added later are not seen.
                return new IPNameData(new HashMap<>());
            }
        }
        return ipNameData;
    }
}
