package com.valvizo.ipp;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one IPP attribute, in the order they came or are sent.
 */
public final class IPPValueSet {

    /**
     * Filled only inside this package, by IPPAttributeSet.add and IPPMessage.read.
     */
    final List<IPPValue> entries = new ArrayList<>();

    public int getEntryCount() {
        return entries.size();
    }

    /** The first value, or null when there is none. */
    public IPPValue getEntry() {
        return entries.isEmpty() ? null : entries.get(0);
    }
}
