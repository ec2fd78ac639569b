package com.valvizo.ipp.type;

/**
 * IPP tags (RFC 8010 section 3.5, RFC 3995 for the subscription groups): the delimiter tags that
 * begin each attribute group, and the value tags of the attribute syntaxes this client uses.
 */
public enum IPPAttributeTagType {
    OperationTag(0x01),
    JobTag(0x02),
    /**
     * EndTag lies in the delimiter range too; IPPMessage.read tests for it first.
     */
    EndTag(0x03),
    PrinterTag(0x04),
    SubscriptionTag(0x06),
    IntegerTag(0x21),
    BooleanTag(0x22),
    EnumTag(0x23),
    TextWithLanguageTag(0x35),
    NameWithLanguageTag(0x36),
    TextTag(0x41),
    NameTag(0x42),
    KeywordTag(0x44),
    UriTag(0x45),
    CharsetTag(0x47),
    NaturalLanguageTag(0x48);

    private final int code;

    IPPAttributeTagType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** True for the tags 0x00-0x0F that delimit attribute groups. */
    public static boolean isDelimiter(int code) {
        // Also true for delimiter codes not listed here, so groups of unknown kinds are still read
        // as groups.
        return code >= 0x00 && code <= 0x0F;
    }
}
