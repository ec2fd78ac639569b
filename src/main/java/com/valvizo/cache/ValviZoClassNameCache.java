package com.valvizo.cache;

/**
 * Class names of the program, looked up by name. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class ValviZoClassNameCache {
}
