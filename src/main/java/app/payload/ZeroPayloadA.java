/*
 * Wraps the given bytes via BytePayload; emptyPayload re-encodes an empty string through ByteCodec
 * on each call.
 */
package app.payload;

public final class ZeroPayloadA extends BytePayload {

    public ZeroPayloadA(byte[] bytes) { super(bytes); }

    @Override
    public byte[] emptyPayload() {
        return ByteCodec.encode("");
    }
}
