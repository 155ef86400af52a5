/**
 * 字节数组持有者
 */
public final class ByteHolder implements ByteSource {
    public byte[] data;

    /**
     * Copies all of bytes, so later writes to the caller's array leave data unchanged; null throws
     * NullPointerException.
     */
    public ByteHolder(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private ByteHolder(byte[] bytes, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(bytes, offset, this.data, 0, length);
    }
}
