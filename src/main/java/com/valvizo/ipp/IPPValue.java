package com.valvizo.ipp;

import com.valvizo.ipp.type.IPPAttributeTagType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One value of an IPP attribute: its value tag and its encoded octets (RFC 8010 section 3.9).
 */
public final class IPPValue {

    final int tag;
    final byte[] data;

    IPPValue(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    /** Encodes an Integer (integer, enum), a Boolean or a String (the string syntaxes). */
    static IPPValue of(IPPAttributeTagType tag, Object value) {
        byte[] data;
        if (value instanceof Integer) {
            // 4 octets, big-endian (ByteBuffer's default), as RFC 8010 requires; e.g. 5 gives 00
            // 00 00 05.
            data = ByteBuffer.allocate(4).putInt((Integer) value).array();
        } else if (value instanceof Boolean) {
            // A single octet: 1 for true, 0 for false.
            data = new byte[] {(byte) (((Boolean) value) ? 1 : 0)};
        } else {
            // Any other object is sent as its toString(); a null value throws
            // NullPointerException.
            data = value.toString().getBytes(StandardCharsets.UTF_8);
        }
        return new IPPValue(tag.getCode(), data);
    }

    /** The value as text; for textWithLanguage and nameWithLanguage the text without its language. */
    public String getString() {
        if (tag == IPPAttributeTagType.TextWithLanguageTag.getCode()
                || tag == IPPAttributeTagType.NameWithLanguageTag.getCode()) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            // Skips the 2-octet language length and the language. E.g. 00 02 'e' 'n' 00 05 'h' 'e'
            // 'l' 'l' 'o' moves to 4, reads length 5 and gives "hello".
            buf.position(2 + (buf.getShort() & 0xFFFF));
            int length = buf.getShort() & 0xFFFF;
            return new String(data, buf.position(), length, StandardCharsets.UTF_8);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The value of an integer or enum attribute. */
    public int getInt() {
        // Needs at least 4 octets; shorter data throws BufferUnderflowException.
        return ByteBuffer.wrap(data).getInt();
    }
}
