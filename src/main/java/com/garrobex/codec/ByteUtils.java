package com.garrobex.codec;

/**
 * Utility methods for encoding and decoding
 */
public class ByteUtils {

    /**
     * Converts an <tt>int</tt> into an array of bytes (big endian).
     *
     * @param i the integer to be converted
     * @return the big endian array of bytes that represent the int
     */
    public static final byte[] toBytes(int i) {
        // Most significant byte first: 0x01020304 gives {1, 2, 3, 4} and -1 gives {-1, -1, -1,
        // -1}.
        return new byte[] {
                (byte) (i >>> 24),
                (byte) (i >>> 16),
                (byte) (i >>> 8),
                (byte) i
        };
    }

    /**
     * Converts a byte array (big endian) into 32-bit <tt>int</tt>.
     *
     * @param b array of bytes
     * @return integer value formed from big endian bytes
     */
    public static final int fromBytes(byte[] b) {
        // convert to unsigned positive ints from signed negative byte values to retain correctness
        //  when multiplying by powers of 256
        return (int) ((b[0] * 0x1000000) + ((b[1] & 0xFF) * 0x10000)
                + ((b[2] & 0xFF) * 0x100) + (b[3] & 0xFF));
    }

    /**
     * Extracts the segment (i.e. substring) that is delimited by periods (i.e. '.').
     * The first index where '.' is found denotes the end of the prefix substring.
     * The next '.' after it denotes the end of the segment:
     *
     * &lt;prefix&gt;.&lt;segment&gt;.&lt;suffix&gt;
     *
     * Examples:
     *
     *    extractSegment("a2.hydraulium.combustible")
     *    => "hydraulium"
     *
     *    extractSegment("sku.car.body.paint")
     *    => "car"
     *
     *    extractSegment("stuff")
     *    => "stuff"
     *
     * @param segment the string to be segmented
     * @return the substring of content
     */
    public static String extractSegment(String segment) {
        // Null in, null out.
        if (segment == null) {
            return null;
        }

        // Get the start index
        int startIndex = segment.indexOf('.');
        // A found period always passes this check, so a trailing period leaves an empty segment:
        // "abc." gives "".
        if (startIndex != -1 && startIndex + 1 <= segment.length()) {
            segment = segment.substring(startIndex + 1);
        }

        // Get the end index
        if (segment != null) {
            // Only the first period after the prefix ends the segment; "a.b" has no second period
            // and gives "b".
            int endIndex = segment.indexOf('.');
            if (endIndex != -1) {
                segment = segment.substring(0 , endIndex);
            }
        }

        return segment;
    }
}
