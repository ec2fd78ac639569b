package com.valvizo.cache;

/**
 * The branding of the Control Center screens. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class ControlCenterBrandingCache {
}
