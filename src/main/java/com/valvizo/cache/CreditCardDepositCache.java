package com.valvizo.cache;

/**
 * Cache of credit card deposits, created by CacheManager; it keeps none, as nothing reads a
 * deposit back.
 */
public class CreditCardDepositCache {
}
