/*
 * Collects bytes in an array that grows on demand and tracks how many are in use; getBuffer copies
 * out exactly those bytes.
 */
package dorvetix.authcenter.util;

/**
 * a growable array of bytes
 */
public class ByteBuffer {
    private byte[] buf;

    private int count = 0;

    public ByteBuffer() {
        this(256);
    }

    public ByteBuffer(int capacity) {
        // At least 16 bytes: new ByteBuffer(0) still holds 16.
        buf = new byte[Math.max(capacity, 16)];
    }

    public void ensureCapacity(int capacity) {
        if (capacity > buf.length) {
            // Grows to at least double: 16 bytes that must hold 20 become 32, while needing 40
            // gives 40; only the used bytes are copied.
            byte[] temp = new byte[Math.max(capacity, buf.length * 2)];
            System.arraycopy(buf, 0, temp, 0, count);
            buf = temp;
        }
    }

    public void append(byte[] bs) {
        append(bs, 0, bs.length);
    }

    public void append(byte[] bs, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(bs, off, buf, count, len);
        count += len;
    }

    public void append(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    /**
     * @return the bytes held, exactly that many
     */
    public byte[] getBuffer() {
        byte[] bs = new byte[count];
        System.arraycopy(buf, 0, bs, 0, count);
        return bs;
    }

    public byte byteAt(int index) {
        // The bound is count, not the array length, so bytes past the end of the data are not
        // read.
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return buf[index];
    }

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public void clear() {
        // Keeps the array, so its capacity stays for reuse.
        count = 0;
    }
}
