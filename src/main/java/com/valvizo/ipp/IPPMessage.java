/*
 * Encodes and decodes IPP messages in the RFC 8010 binary form. A caller builds a request with the
 * constructor and addAttributeSet, fills each returned group, and calls toBytes. read parses a
 * response into the same list of groups, and getAttributeSets and getStatusCode query it. The list
 * of groups is the state that both directions share, and its order is the wire order.
 */
package com.valvizo.ipp;

import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPStatusCode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An IPP request or response in the binary encoding of RFC 8010: version, operation-id or
 * status-code, request-id and the attribute groups (the document data follows it on the wire).
 */
public final class IPPMessage {

    /**
     * Written as two bytes, major 2 and minor 0. read skips the version and accepts any value.
     */
    private static final int VERSION_2_0 = 0x0200;

    /** The operation-id of a request, or the status-code of a response. */
    private final int code;
    private final int requestId;
    /**
     * Groups keep the order in which they were added or read, and a tag may occur more than once.
     */
    private final List<IPPAttributeSet> attributeSets = new ArrayList<>();

    public IPPMessage(int operationId, int requestId) {
        this.code = operationId;
        this.requestId = requestId;
    }

    /**
     * Appends the group, so the order of calls decides the order of groups on the wire.
     */
    public IPPAttributeSet addAttributeSet(IPPAttributeTagType tag) {
        IPPAttributeSet set = new IPPAttributeSet(tag.getCode());
        attributeSets.add(set);
        return set;
    }

    /** The attribute groups with the given delimiter tag, in message order. */
    public List<IPPAttributeSet> getAttributeSets(IPPAttributeTagType tag) {
        // Returns a new list, so changing it leaves the message unchanged.
        List<IPPAttributeSet> sets = new ArrayList<>();
        for (IPPAttributeSet set : attributeSets) {
            if (set.tag == tag.getCode()) {
                sets.add(set);
            }
        }
        return sets;
    }

    /**
     * This only means a status for a message from read. On a request built here it wraps the
     * operation-id.
     */
    public IPPStatusCode getStatusCode() {
        return new IPPStatusCode(code);
    }

    /**
     * Per value this writes a tag byte, a 2-byte name length, the name, a 2-byte value length and
     * the data. For example, job-id with one integer takes 1+2+6+2+4 = 15 bytes.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(VERSION_2_0);
            out.writeShort(code);
            out.writeInt(requestId);
            for (IPPAttributeSet set : attributeSets) {
                out.writeByte(set.tag);
                for (Map.Entry<String, IPPValueSet> attribute : set.attributes.entrySet()) {
                    // Additional values of an attribute carry an empty name
                    byte[] name = attribute.getKey().getBytes(StandardCharsets.UTF_8);
                    for (IPPValue value : attribute.getValue().entries) {
                        out.writeByte(value.tag);
                        out.writeShort(name.length);
                        out.write(name);
                        out.writeShort(value.data.length);
                        out.write(value.data);
                        // After the first value the name is cleared, which marks each further
                        // value as belonging to the same attribute.
                        name = new byte[0];
                    }
                }
            }
            // A message with no groups is still 9 bytes: an 8-byte header plus this tag.
            out.writeByte(IPPAttributeTagType.EndTag.getCode());
        } catch (IOException ex) {
            // Wraps the checked exception, so toBytes needs no throws clause.
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /** Reads a message up to its end-of-attributes tag. */
    public static IPPMessage read(InputStream input) throws IOException {
        // DataInputStream adds no buffering, so bytes after the end tag, such as the document
        // data, stay unread in input.
        DataInputStream in = new DataInputStream(input);
        in.readUnsignedShort(); // version
        // Java evaluates arguments left to right, so the code is read before the 4-byte
        // request-id, as on the wire.
        IPPMessage message = new IPPMessage(in.readUnsignedShort(), in.readInt());
        IPPAttributeSet group = null;
        IPPValueSet valueSet = null;
        // A stream that ends before the end tag makes readUnsignedByte throw EOFException.
        for (int tag = in.readUnsignedByte(); tag != IPPAttributeTagType.EndTag.getCode(); tag = in.readUnsignedByte()) {
            if (IPPAttributeTagType.isDelimiter(tag)) {
                group = new IPPAttributeSet(tag);
                message.attributeSets.add(group);
                // Clearing this means an empty-named value right after a delimiter fails, instead
                // of joining an attribute of the previous group.
                valueSet = null;
                continue;
            }
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            // A non-empty name starts an attribute, and a repeated name replaces the earlier
            // values. Before any delimiter, both group and valueSet are null, so the value fails.
            if (name.length > 0 && group != null) {
                valueSet = new IPPValueSet();
                group.attributes.put(new String(name, StandardCharsets.UTF_8), valueSet);
            } else if (valueSet == null) {
                throw new IOException("IPP value outside an attribute");
            }
            // Collection members (RFC 8010 section 3.1.6) are kept as further values
            valueSet.entries.add(new IPPValue(tag, value));
        }
        return message;
    }
}
