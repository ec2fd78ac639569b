package com.valvizo.cache;

/**
 * The data of key counter devices. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class KeyCounterCache {
}
