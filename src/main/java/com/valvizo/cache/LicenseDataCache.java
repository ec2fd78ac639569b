package com.valvizo.cache;

/**
 * The licence data of the server. CacheManager creates it; no file of the program reads from it,
 * so it holds nothing and grants nothing.
 */
public class LicenseDataCache {
}
