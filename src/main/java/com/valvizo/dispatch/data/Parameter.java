package com.valvizo.dispatch.data;

/**
 * One parameter of a request: a key and its value.
 */
public class Parameter {
    private final String key;
    /**
     * The first value of a repeated parameter. setParameter may store null here.
     */
    private final String value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
