package com.valvizo.cache;

/**
 * The images the server shows. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class ImageCache {
}
