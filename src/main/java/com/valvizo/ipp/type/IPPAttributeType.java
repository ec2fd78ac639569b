/*
 * Pairs each attribute keyword this client uses with the value tag of its syntax. Code that sends
 * a value can then take both the name and the tag from one constant, and code that reads can look
 * the attribute up by the same name. getName and getValueTag are plain getters over these two
 * fields.
 */
package com.valvizo.ipp.type;

/**
 * IPP attributes this client sends or reads, each with its keyword name and the value tag of its
 * syntax (RFC 8011, RFC 3995; "notify-recipient" is the name CUPS' early notification drafts used).
 */
public enum IPPAttributeType {
    ATTRIBUTES_CHARSET("attributes-charset", IPPAttributeTagType.CharsetTag),
    ATTRIBUTES_NATURAL_LANGUAGE("attributes-natural-language", IPPAttributeTagType.NaturalLanguageTag),
    PRINTER_URI("printer-uri", IPPAttributeTagType.UriTag),
    REQUESTING_USER_NAME("requesting-user-name", IPPAttributeTagType.NameTag),
    REQUESTED_ATTRIBUTES("requested-attributes", IPPAttributeTagType.KeywordTag),
    /**
     * Integer syntax: IPPValue.of encodes it as four big-endian bytes, and getInt reads them back.
     */
    JOB_ID("job-id", IPPAttributeTagType.IntegerTag),
    JOB_NAME("job-name", IPPAttributeTagType.NameTag),
    WHICH_JOBS("which-jobs", IPPAttributeTagType.KeywordTag),
    PRINTER_NAME("printer-name", IPPAttributeTagType.NameTag),
    PRINTER_MAKE_AND_MODEL("printer-make-and-model", IPPAttributeTagType.TextTag),
    /**
     * An enum carries four bytes like an integer, so getInt decodes it too.
     */
    JOB_STATE("job-state", IPPAttributeTagType.EnumTag),
    JOB_PRINTER_URI("job-printer-uri", IPPAttributeTagType.UriTag),
    TIME_AT_CREATION("time-at-creation", IPPAttributeTagType.IntegerTag),
    /**
     * A boolean is a single octet, 1 for true and 0 for false.
     */
    LAST_DOCUMENT("last-document", IPPAttributeTagType.BooleanTag),
    NOTIFY_RECIPIENT_URI("notify-recipient-uri", IPPAttributeTagType.UriTag),
    /**
     * Same uri tag as notify-recipient-uri, but under a different keyword.
     */
    NOTIFY_RECIPIENT("notify-recipient", IPPAttributeTagType.UriTag),
    NOTIFY_EVENTS("notify-events", IPPAttributeTagType.KeywordTag),
    NOTIFY_LEASE_DURATION("notify-lease-duration", IPPAttributeTagType.IntegerTag);

    private final String name;
    /**
     * Only one tag per attribute, so every value sent under a constant carries that tag.
     */
    private final IPPAttributeTagType valueTag;

    IPPAttributeType(String name, IPPAttributeTagType valueTag) {
        this.name = name;
        this.valueTag = valueTag;
    }

    public String getName() {
        return name;
    }

    public IPPAttributeTagType getValueTag() {
        return valueTag;
    }
}
