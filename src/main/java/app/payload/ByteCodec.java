/*
 * Encodes text as UTF-8 bytes through one static method, needing no instance.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

public abstract class ByteCodec {
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
