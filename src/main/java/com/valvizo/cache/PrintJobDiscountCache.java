package com.valvizo.cache;

/**
 * The print job discounts. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class PrintJobDiscountCache {
}
