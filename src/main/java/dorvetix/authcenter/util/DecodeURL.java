/*
 * Turns a URL-encoded byte array into raw bytes, one input byte or escape at a time.
 */
package dorvetix.authcenter.util;

/**
 * decodes the request URI: %XX escapes and '+' into bytes
 */
public class DecodeURL {
    public static byte[] decode(byte[] bs, String encoding) {
        ByteBuffer bb = new ByteBuffer(bs.length);
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] == '+') {
                bb.append(' ');
            } else if (bs[i] == '%' && i + 2 < bs.length && Character.digit(bs[i + 1], 16) >= 0
                    && Character.digit(bs[i + 2], 16) >= 0) {
                bb.append(Character.digit(bs[i + 1], 16) * 16 + Character.digit(bs[i + 2], 16));
                i += 2;
            } else {
                bb.append(bs[i]);
            }
        }
        return bb.getBuffer();
    }
}
