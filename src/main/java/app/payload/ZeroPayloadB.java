/*
 * Mirrors ZeroPayloadA: passes the bytes to BytePayload and returns ByteCodec's encoding of an
 * empty string.
 */
package app.payload;

public final class ZeroPayloadB extends BytePayload {

    public ZeroPayloadB(byte[] bytes) { super(bytes); }

    @Override
    public byte[] emptyPayload() {
        return ByteCodec.encode("");
    }
}
