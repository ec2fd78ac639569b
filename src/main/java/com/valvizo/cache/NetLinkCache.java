package com.valvizo.cache;

/**
 * The data of NetLink devices. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class NetLinkCache {
}
