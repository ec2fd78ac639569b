package com.valvizo.dispatch.data;

/**
 * One attribute of a request: a key and its value.
 */
public class Attribute {
    private final String key;
    /**
     * Whatever object the request held under the key; it may be null.
     */
    private final Object value;

    public Attribute(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
