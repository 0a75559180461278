package io.mpos.specs.helper;

/**
 * {@link ByteHelper} is a namespace for conversions between bytes, integers and their hexadecimal
 * representations.
 */
public class ByteHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Hex form of the array with a space between the bytes, e.g. "9F 02". Meant for logging.
     *
     * @return the hex string or null if the array is null
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each byte takes two digits plus one separator, e.g. 2 bytes give "9F 02" in 5 of the 6
        // reserved chars.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            appendHex(sb, bytes[i]);
        }
        return sb.toString();
    }

    /**
     * Hex form of a single byte, e.g. "9F".
     */
    public static String toHexString(byte value) {
        return appendHex(new StringBuilder(2), value).toString();
    }

    /**
     * Hex form of the int with at least two digits, e.g. "C8" or "9000".
     */
    public static String toHexString(int value) {
        // On a negative int, %X prints the two's complement in eight digits, e.g. -1 gives
        // "FFFFFFFF".
        return String.format("%02X", value);
    }

    /**
     * Hex form of the array without separators in upper case, e.g. "9F02".
     *
     * @return the hex string or null if the array is null
     */
    public static String toHexShortString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            appendHex(sb, b);
        }
        return sb.toString();
    }

    private static StringBuilder appendHex(StringBuilder sb, byte b) {
        // b >> 4 sign-extends a negative byte, and the mask keeps only the high nibble, e.g. 0x9F
        // gives '9' then 'F'.
        return sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
    }

    /**
     * Parses a hex string in upper or lower case. Whitespace and ':' between the digits are
     * separators, so "30:38" and the output of {@link #toHexString(byte[])} parse as well. An odd
     * number of digits is read as if a leading '0' was present, e.g. "12345" gives 01 23 45.
     *
     * @return the bytes or null if the string is null
     * @throws NumberFormatException if the string holds a character that is no hex digit
     */
    public static byte[] fromHexString(String hexString) {
        if (hexString == null) {
            return null;
        }
        // Separators are removed before the digits are counted, so "9F 02" counts 4 digits and
        // gives two bytes.
        String digits = hexString.replaceAll("[\\s:]", "");
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit gives -1 for a non-hex character, and the check below turns that
            // into the exception.
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("The string is not hexadecimal: " + hexString);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Big-endian bytes of the value without its leading zero bytes, e.g. 0x9F02 gives 9F 02 and
     * 0x5A gives 5A. Zero gives the single byte 00.
     */
    public static byte[] intToStrippedByteArray(int value) {
        int length = 4;
        // The loop stops at one byte, so zero keeps the single byte 00. A negative value keeps all
        // four bytes because its top byte is nonzero.
        while (length > 1 && ((value >>> ((length - 1) * 8)) & 0xFF) == 0) {
            length--;
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 8 bits of each shift, e.g. 0x9F02 with length 2 gives 9F,
            // then 02.
            result[i] = (byte) (value >>> ((length - 1 - i) * 8));
        }
        return result;
    }

    /**
     * The lower three bytes of the value, big-endian.
     */
    public static byte[] intTo24BitArray(int value) {
        // Bits above the lower 24 are dropped, e.g. 0x01ABCDEF gives AB CD EF.
        return new byte[]{(byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Reads up to four bytes as a big-endian integer, e.g. 01 2C gives 300.
     *
     * @throws IllegalArgumentException if the array is null or longer than four bytes
     */
    public static int to32BitInteger(byte[] bytes) {
        // An empty array passes the check and gives 0.
        if (bytes == null || bytes.length > 4) {
            throw new IllegalArgumentException("Expected up to 4 bytes for a 32 bit integer.");
        }
        int result = 0;
        for (byte b : bytes) {
            // The mask stops sign extension. Four bytes with the top bit set give a negative int,
            // e.g. FF FF FF FF gives -1.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * Packs the decimal digits of the value into the given number of bytes, two digits per byte,
     * right aligned and padded with zeros, e.g. 42 in 4 bytes gives 00 00 00 42.
     *
     * @throws IllegalArgumentException if the value is negative or has more digits than fit
     */
    public static byte[] intToBCD(int value, int numberOfBytes) {
        // Java's % would give negative digits for a negative value.
        if (value < 0) {
            throw new IllegalArgumentException("A negative value can not be BCD encoded: " + value);
        }
        byte[] result = new byte[numberOfBytes];
        int remaining = value;
        // The loop stops once the digits run out, so the leading bytes stay 00, e.g. 1234 in 3
        // bytes gives 00 12 34. Zero gives all-zero bytes.
        for (int i = numberOfBytes - 1; i >= 0 && remaining > 0; i--) {
            int low = remaining % 10;
            remaining /= 10;
            int high = remaining % 10;
            remaining /= 10;
            result[i] = (byte) ((high << 4) | low);
        }
        // Digits are left over, e.g. 100 in 1 byte packs 00 and leaves 1.
        if (remaining > 0) {
            throw new IllegalArgumentException("The value " + value + " does not fit into " + numberOfBytes + " BCD bytes.");
        }
        return result;
    }

    public static int signedByteToUnsigned(byte value) {
        // e.g. the byte 0x9F gives 159 instead of -97.
        return value & 0xFF;
    }

    /**
     * @return the index of the first occurrence of the pattern in data at or after fromIndex, or -1
     */
    public static int find(byte[] data, byte[] pattern, int fromIndex) {
        outer:
        for (int i = Math.max(fromIndex, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    // A mismatch moves on to the next start position.
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * @return the index of the first occurrence of the value in data at or after fromIndex, or -1
     */
    public static int find(byte[] data, byte value, int fromIndex) {
        return find(data, new byte[]{value}, fromIndex);
    }
}
