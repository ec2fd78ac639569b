package com.valvizo.ipp;

import com.valvizo.ipp.type.IPPAttributeType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One attribute group of an IPP message (operation, job, printer, subscription, ...): its
 * delimiter tag and its attributes by name, in message order.
 */
public final class IPPAttributeSet {

    final int tag;
    /**
     * Keyed by name, so adding an attribute again replaces its values but keeps its first
     * position.
     */
    final Map<String, IPPValueSet> attributes = new LinkedHashMap<>();

    IPPAttributeSet(int tag) {
        this.tag = tag;
    }

    /** The values of the attribute, or null when the group does not hold it. */
    public IPPValueSet getValueSet(IPPAttributeType type) {
        return attributes.get(type.getName());
    }

    /** Adds an attribute with the given values, encoded in the attribute's syntax. */
    public IPPAttributeSet add(IPPAttributeType type, Object... values) {
        IPPValueSet valueSet = new IPPValueSet();
        for (Object value : values) {
            // An empty values list yields an attribute that toBytes writes nothing for.
            valueSet.entries.add(IPPValue.of(type.getValueTag(), value));
        }
        attributes.put(type.getName(), valueSet);
        return this;
    }
}
