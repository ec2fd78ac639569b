package com.valvizo.security.crypto;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RC4 cipher for stored passwords and web client user keys. Text is enciphered as UTF-8 with the
 * UTF-8 bytes of the key and written as lower-case hex, so it fits a URL parameter or a text column.
 */
public final class RC4 {
    private static final Logger log = LoggerFactory.getLogger(RC4.class);

    private RC4() {
    }

    /**
     * @return the enciphered text as hex, or null for null text.
     */
    public static String encode(String text, String key) {
        if (text == null) {
            return null;
        }
        return Hex.toHexString(process(text.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * @return the deciphered text, or null when the value is null or not hex.
     */
    public static String decode(String hex, String key) {
        if (hex == null) {
            return null;
        }
        byte[] data;
        try {
            // Surrounding whitespace is dropped first; any runtime exception from decoding is
            // treated as not hex.
            data = Hex.decode(hex.trim());
        } catch (RuntimeException ex) {
            log.debug("Value to decode is not hex: {}", ex.toString());
            return null;
        }
        // With a wrong key the bytes may not be valid UTF-8; such bytes become replacement
        // characters rather than an error.
        return new String(process(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] process(byte[] data, String key) {
        // A new engine is keyed on every call, so each value starts at the beginning of the key
        // stream. Enciphering and deciphering are the same XOR, so init(true) serves both.
        RC4Engine engine = new RC4Engine();
        engine.init(true, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        // The output is as long as the input, since RC4 adds no padding.
        byte[] out = new byte[data.length];
        engine.processBytes(data, 0, data.length, out, 0);
        return out;
    }
}
