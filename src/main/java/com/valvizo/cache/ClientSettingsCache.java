package com.valvizo.cache;

import com.valvizo.databean.ClientSettingsDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.types.ClientPrintJobAuthorityType;
import com.valvizo.value.ClientSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the web client locations, by location ID and by IP address, read from the
 * database on first use of each.
 */
public class ClientSettingsCache {
    private static final Logger log = LoggerFactory.getLogger(ClientSettingsCache.class);

    /**
     * Neither map drops entries, so changes to settings in the database are not seen while this
     * cache lives. A location found by ID and by IP is held in both maps.
     */
    private final Map<String, ClientSettings> byLocationId = new ConcurrentHashMap<>();
    private final Map<String, ClientSettings> byIP = new ConcurrentHashMap<>();
    private volatile ClientSettings defaultSettings;

    /** The settings of the location ID, or null when no location has it. */
    public ClientSettings getClientSettingsForLocationId(String locationId) {
        // ConcurrentHashMap takes no null keys, so a null location ID or IP address throws
        // NullPointerException at the first get.
        return lookup(byLocationId, locationId, ClientSettingsDataBean::getClientSettingsByLocationId, "location");
    }

    /** The settings of the location at the IP address, or null when no location has it. */
    public ClientSettings getClientSettingsForIP(String ipAddress) {
        return lookup(byIP, ipAddress, ClientSettingsDataBean::getClientSettingsByIP, "IP address");
    }

    /** The cached settings of the key, else those the database gives (kept when found). */
    private static ClientSettings lookup(Map<String, ClientSettings> cache, String key, Reader reader,
            String keyName) {
        ClientSettings settings = cache.get(key);
        // Two threads that miss at once both read the database, and the later put replaces the
        // earlier one.
        if (settings == null) {
            try {
                settings = reader.read(new ClientSettingsDataBean(), key);
            } catch (DataAccessException ex) {
                log.error("Cannot read the client settings of " + keyName + " " + key, ex);
            }
            if (settings != null) {
                cache.put(key, settings);
            }
        }
        return settings;
    }

    /** One of the bean's reads of the settings by a key. */
    private interface Reader {
        ClientSettings read(ClientSettingsDataBean bean, String key) throws DataAccessException;
    }

    /**
     * The settings of the location marked as the default; when none is marked, settings of no
     * location that give print job notifications by user name.
     */
    public ClientSettings getDefaultClientSettings() {
        // Set once and never cleared. The fallback below is kept too, so a default location marked
        // later is not seen.
        if (defaultSettings == null) {
            ClientSettings settings = null;
            try {
                settings = new ClientSettingsDataBean().getDefaultClientSettings();
            } catch (DataAccessException ex) {
                log.error("Cannot read the default client settings", ex);
            }
            if (settings == null) {
                settings = new ClientSettings();
                settings.setPrintJobAuthority(ClientPrintJobAuthorityType.Username);
            }
            defaultSettings = settings;
        }
        return defaultSettings;
    }
}
