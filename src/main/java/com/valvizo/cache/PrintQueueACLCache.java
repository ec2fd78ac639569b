package com.valvizo.cache;

/**
 * The access lists of the print queues. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class PrintQueueACLCache {
}
