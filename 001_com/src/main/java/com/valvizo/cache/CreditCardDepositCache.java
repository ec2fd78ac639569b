package com.valvizo.cache;

/**
 * Cache of credit card deposits, created by CacheManager; nothing is kept in it yet (a deposit
 * being confirmed lives in the user's web session).
 */
public class CreditCardDepositCache {
}
