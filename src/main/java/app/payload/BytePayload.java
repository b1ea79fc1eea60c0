package app.payload;

/**
 * Holds a byte array; subclasses name the bytes that stand for an empty payload.
 */
public abstract class BytePayload {
    public final byte[] bytes;

    public BytePayload(byte[] bytes) {
        this.bytes = bytes;
    }

    public abstract byte[] emptyPayload();
}
