/*
 * Keeps name lists per paystation and claimed-only flag for three seconds in a concurrent map
 * keyed by a string of both values. get() returns a live entry or null, dropping an expired one;
 * put() stores a timestamped entry, sweeping expired ones once the map reaches its size limit.
 */
package com.valvizo.cache;

import com.valvizo.value.NameSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NameSelectionCache
 * 
 * Caches user name lists per paystation with a short fixed TTL to reduce repeated querying.
 */
public class NameSelectionCache {

    private static final Logger log = LoggerFactory.getLogger(NameSelectionCache.class);

    // Cache TTL: 3 seconds
    private static final long CACHE_TTL_MS = 3000;
    private static final int MAX_CACHE_SIZE = 1000;

    private final Map<String, CachedEntry> cache = new ConcurrentHashMap<>();

    private static class CachedEntry {
        final List<NameSelection> nameList;
        final long timestamp;

        CachedEntry(List<NameSelection> nameList) {
            this.nameList = nameList;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Strict greater-than: an entry stored at time 1000 is still returned at 4000 and expires
         * from 4001.
         */
        boolean isExpired() {
            return (System.currentTimeMillis() - timestamp) > CACHE_TTL_MS;
        }
    }

    protected NameSelectionCache() {
    }

    public List<NameSelection> get(int paystationKey, boolean requireClaimed) {
        String key = buildKey(paystationKey, requireClaimed);
        CachedEntry entry = cache.get(key);

        // Returns the stored list reference itself, so every caller within the TTL shares one
        // list.
        if (entry != null && !entry.isExpired()) {
            return entry.nameList;
        }

        if (entry != null && entry.isExpired()) {
            cache.remove(key);
        }

        return null;
    }

    public void put(int paystationKey, boolean requireClaimed, List<NameSelection> nameList) {
        // Check cache size limit
        if (cache.size() >= MAX_CACHE_SIZE) {
            cleanupExpired();
        }

        String key = buildKey(paystationKey, requireClaimed);
        cache.put(key, new CachedEntry(nameList));
    }

    /**
     * Invalidate cache for a specific paystation.
     */
    public void invalidate(int paystationKey) {
        // The trailing colon keeps paystation 1 from matching key 12:true, since the prefix tested
        // is 1:, while both flag variants of the given paystation are removed.
        cache.keySet().removeIf(key -> key.startsWith(paystationKey + ":"));
    }

    /**
     * Invalidate all cached name lists.
     */
    public void invalidateAll() {
        cache.clear();
    }

    /**
     * Remove expired entries from cache.
     */
    private void cleanupExpired() {
        cache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }

    private String buildKey(int paystationKey, boolean requireClaimed) {
        return paystationKey + ":" + requireClaimed;
    }

}
