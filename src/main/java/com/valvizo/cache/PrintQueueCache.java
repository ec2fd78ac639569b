package com.valvizo.cache;

import net.sf.ehcache.Ehcache;

/**
 * The print queues of the server, in the ehcache repository cache that CacheManager hands it. No
 * file of the program reads queues from it, so it holds nothing.
 */
public class PrintQueueCache {

    /**
     * The repository cache is neither kept nor used, so null is accepted.
     */
    public PrintQueueCache(Ehcache repositoryCache) {
    }
}
