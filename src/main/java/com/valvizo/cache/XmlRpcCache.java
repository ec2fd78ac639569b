package com.valvizo.cache;

/**
 * The XML-RPC clients of the server. CacheManager creates it; no file of the program reads from it, so it holds nothing.
 */
public class XmlRpcCache {
}
