package com.valvizo.service;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that reads another one and hands out each occurrence of a byte pattern replaced by
 * another pattern (which may be empty).
 */
public class ReplacingInputStream extends FilterInputStream {

    private final byte[] search;
    private final byte[] replacement;
    /** Bytes read ahead from the stream, a ring of up to search.length bytes. */
    private final byte[] ahead;
    private int aheadStart = 0;
    private int aheadCount = 0;
    private boolean endOfStream = false;
    /** Position in the replacement being handed out; replacement.length when none is. */
    private int replacementPos;

    public ReplacingInputStream(InputStream in, byte[] search, byte[] replacement) {
        super(in);
        this.search = search;
        this.replacement = replacement;
        // The ring holds at least one byte, so an empty search pattern still reads one byte at a
        // time. Such a pattern never matches, because an empty ring returns end of stream first.
        this.ahead = new byte[Math.max(1, search.length)];
        this.replacementPos = replacement.length;
    }

    @Override
    public int read() throws IOException {
        while (true) {
            if (replacementPos < replacement.length) {
                return replacement[replacementPos++] & 0xFF;
            }
            // Fill the ring until it is full or the stream ends. A match is tested only on a full
            // window, so a tail shorter than the pattern passes through unchanged.
            while (aheadCount < ahead.length && !endOfStream) {
                int b = in.read();
                if (b < 0) {
                    endOfStream = true;
                } else {
                    ahead[(aheadStart + aheadCount++) % ahead.length] = (byte) b;
                }
            }
            if (aheadCount == 0) {
                return -1;
            }
            if (aheadCount == search.length && matchesAhead()) {
                // Dropping the window discards the matched bytes. Replacement bytes are handed out
                // directly and never re-scanned, so a replacement that contains the pattern cannot
                // loop.
                aheadCount = 0;
                replacementPos = 0;
                // Loop again so an empty replacement falls straight through to the next window.
                continue;
            }
            int b = ahead[aheadStart] & 0xFF;
            aheadStart = (aheadStart + 1) % ahead.length;
            aheadCount--;
            return b;
        }
    }

    private boolean matchesAhead() {
        for (int i = 0; i < search.length; i++) {
            if (ahead[(aheadStart + i) % ahead.length] != search[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count = 0;
        while (count < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + count++] = (byte) c;
        }
        // -1 only when no byte was read at all, as InputStream requires; a short final read
        // returns its count.
        return count == 0 ? -1 : count;
    }
}
