package com.valvizo.cache;

import com.valvizo.extended.PrintJobExtended;
import com.valvizo.value.NameSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrintJobListCache
 * 
 * Caches printer queue entries list per (paystationKey, nameSelection) with a short fixed TTL to reduce repeated queries.
 */
public class PrintJobListCache {

    private static final Logger log = LoggerFactory.getLogger(PrintJobListCache.class);

    // Cache TTL: 5 seconds
    private static final long CACHE_TTL_MS = 5000;
    private static final int MAX_CACHE_SIZE = 2000;

    /**
     * Keys have the form "paystationKey:nameTypeKey:nameValue". A null name value becomes the text
     * "null" inside the key.
     */
    private final Map<String, CachedEntry> cache = new ConcurrentHashMap<>();

    private static class CachedEntry {
        final List<PrintJobExtended> jobList;
        final long timestamp;
        /**
         * Kept apart from the key so user invalidation can match on the name alone, ignoring
         * paystation and name type.
         */
        final String nameValue; // For invalidation purposes

        CachedEntry(List<PrintJobExtended> jobList, String nameValue) {
            this.jobList = jobList;
            this.timestamp = System.currentTimeMillis();
            this.nameValue = nameValue;
        }

        boolean isExpired() {
            return (System.currentTimeMillis() - timestamp) > CACHE_TTL_MS;
        }
    }

    protected PrintJobListCache() {
    }

    /**
     * nameSelection must not be null, because buildKey dereferences it. Returns null on a miss or
     * when the entry has expired, and otherwise returns the stored list itself.
     */
    public List<PrintJobExtended> get(int paystationKey, NameSelection nameSelection) {
        String key = buildKey(paystationKey, nameSelection);
        CachedEntry entry = cache.get(key);

        if (entry != null && !entry.isExpired()) {
            return entry.jobList;
        }

        if (entry != null && entry.isExpired()) {
            cache.remove(key);
        }

        return null;
    }

    public void put(int paystationKey, NameSelection nameSelection, List<PrintJobExtended> jobList) {
        // Check cache size limit
        if (cache.size() >= MAX_CACHE_SIZE) {
            cleanupExpired();
        }

        String key = buildKey(paystationKey, nameSelection);
        // A later put with the same key replaces the entry and restarts its 5000 ms lifetime.
        cache.put(key, new CachedEntry(jobList, nameSelection.getNameValue()));
    }

    /**
     * Invalidate cache for a specific user (name value matched case-insensitively).
     */
    public void invalidateForUser(String username) {
        // A null or empty name returns early, so this can never match entries whose name is null
        // or empty.
        if (username == null || username.isEmpty()) {
            return;
        }

        // Matches the name ignoring case, while keys compare case-sensitively. As a result, "Bob"
        // clears the entries stored under "bob" as well, across every paystation.
        cache.entrySet().removeIf(
                entry -> entry.getValue().nameValue != null && entry.getValue().nameValue.equalsIgnoreCase(username));
    }

    /**
     * Invalidate cache for a specific paystation.
     */
    public void invalidate(int paystationKey) {
        // The trailing colon stops paystation 4 from also clearing keys that start with "42:".
        cache.keySet().removeIf(key -> key.startsWith(paystationKey + ":"));
    }

    /**
     * Invalidate all cached print job lists.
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

    /**
     * Build cache key from paystation key and name selection.
     */
    private String buildKey(int paystationKey, NameSelection nameSelection) {
        // The name type key is included, so the same name value under different name types is
        // cached separately.
        return paystationKey + ":" + nameSelection.getNameType().getKey() + ":" + nameSelection.getNameValue();
    }
}
