package io.mpos.specs.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * {@link EnDecodeHelper} is a helper class that acts as a namespace for all convenience methods related
 * to the en- or decoding of data of all sorts.
 */
public class EnDecodeHelper {

    // Precompiled regex patterns
    private static final Pattern REGEX_NOT_ALPHABETIC = Pattern.compile("[^a-zA-Z]");
    /**
     * Compiled once so the remove methods don't recompile a pattern on every call; the classes are
     * ASCII only, so letters and digits outside ASCII are removed too.
     */
    private static final Pattern REGEX_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");
    private static final Pattern REGEX_NOT_NUMERIC = Pattern.compile("[^0-9]");
    /**
     * Anchored at the end, so an F inside the string is kept; "12F4FF" becomes "12F4".
     */
    private static final Pattern REGEX_TRAILING_FS = Pattern.compile("[fF]*$");
    /**
     * Matches an empty prefix too, so a string without leading zeros comes back unchanged.
     */
    private static final Pattern REGEX_LEADING_ZEROS = Pattern.compile("^0*");

    /**
     * Decodes a <tt>byte</tt> array that contains a binary-code decimal number to a
     * <tt>{@link long}</tt> value.
     *
     * @param byteArray the array from which the BCD number is to be decoded
     * @return the long value of the BCD number in the array
     * @throws IllegalArgumentException if the given array is <tt>null</tt>
     */
    public static long decodeBCD(byte[] byteArray) {
        if (byteArray == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }

        // The hex text of BCD bytes reads as the decimal digits, e.g. {0x01, 0x23} gives "0123"
        // and then 123. A nibble above 9 or a padding F makes parseLong throw
        // NumberFormatException, and an empty array gives "" and also throws.
        return Long.parseLong(fromHex(byteArray), 10);
    }

    /**
     * Decodes the given <tt>byte</tt> array to a <tt>String</tt> assuming the array contains a
     * sequence of bytes that represents ASCII data in the right order.
     *
     * @param byteArray the array that is to be decoded as ASCII
     * @return the string representation of the array
     */
    public static String fromAscii(byte[] byteArray) {
        try {
            // Bytes above 0x7F don't map to ASCII and come out as the replacement character
            // instead of failing.
            return new String(byteArray, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this exception is not expected in
            // practice.
            throw new RuntimeException("Couldn't decode array as 'US-ASCII'.", e);
        }
    }

    /**
     * Decodes the given <tt>byte</tt> array to a hexadecimal <tt>String</tt>, assuming the array
     * contains a sequence of bytes in the right order.
     *
     * @param byteArray the array that is to be decoded as HEX
     * @return a hexadecimal representation of the array
     */
    public static String fromHex(byte[] byteArray) {
        if (byteArray == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }

        return ByteHelper.toHexShortString(byteArray);
    }

    /**
     * Decodes the given <tt>byte</tt> array to a <tt>String</tt> assuming the array contains a
     * sequence of bytes that represents ISO Latin1 data in the right order.
     *
     * @param byteArray the array that is to be decoded as ISO Latin1
     * @return the string representation of the array
     */
    public static String fromISOLatin1(byte[] byteArray) {
        try {
            // Each byte maps to exactly one character, so this decoding never loses or rejects a
            // byte.
            return new String(byteArray, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't decode array as 'ISO-8850-1'.", e);
        }
    }

    /**
     * Removes all characters but alphabetic characters from the given <tt>String</tt>.
     *
     * @param text the given <tt>{@link String}</tt>
     * @return the cleaned up <tt>{@link String}</tt>
     */
    public static String removeAllExceptAlphabetic(String text) {
        // A null text throws NullPointerException here, unlike removeLeadingZeros, which returns
        // "".
        return REGEX_NOT_ALPHABETIC.matcher(text).replaceAll("");
    }

    /**
     * Removes all characters but alphabetic characters and numbers from the given <tt>String</tt>.
     *
     * @param text the given <tt>{@link String}</tt>
     * @return the cleaned up <tt>{@link String}</tt>
     */
    public static String removeAllExceptAlphanumeric(String text) {
        return REGEX_NOT_ALPHANUMERIC.matcher(text).replaceAll("");
    }

    /**
     * Removes all characters but numeric characters from the given <tt>String</tt>.
     *
     * @param text the given <tt>{@link String}</tt>
     * @return the cleaned up <tt>{@link String}</tt>
     */
    public static String removeAllExceptNumeric(String text) {
        return REGEX_NOT_NUMERIC.matcher(text).replaceAll("");
    }

    /**
     * Removes leading zeros from the given <tt>String</tt>.
     *
     * @param text the given <tt>{@link String}</tt>
     * @return the cleaned up <tt>{@link String}</tt>
     */
    public static String removeLeadingZeros(String text) {
        // Null and empty input both give "", not "0".
        if (text == null || text.length() == 0) {
            return "";
        }

        // "000" becomes "", which the return below turns back into "0"; "0070" becomes "70".
        String replacedString = REGEX_LEADING_ZEROS.matcher(text).replaceAll("");

        // If the string had only zeros, keep the last one to make it a proper number
        return replacedString.length() == 0 ? "0" : replacedString;
    }

    /**
     * Removes trailing 'F' characters (in any case) from the given <tt>String</tt>.
     *
     * @param text the given <tt>{@link String}</tt>
     * @return the cleaned up <tt>{@link String}</tt>
     */
    public static String removeTrailingFs(String text) {
        // An all-F string such as "FFF" becomes "".
        return REGEX_TRAILING_FS.matcher(text).replaceAll("");
    }

    /**
     * Encodes the given <tt>String</tt> as a US-ASCII stream of bytes.
     *
     * @param asciiString the <tt>String</tt> to encode
     * @return the raw ASCII-encoded data
     */
    public static byte[] toAscii(String asciiString) {
        try {
            // Characters outside ASCII are written as '?' instead of throwing.
            return asciiString.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'US-ASCII'.", e);
        }
    }

    /**
     * Encodes the given <tt>String</tt> as a stream of bytes.
     *
     * @param hexString the hexadecimal representation of the string
     * @return the byte array for the hex string
     */
    public static byte[] toHex(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("The string must not be null.");
        }

        return ByteHelper.fromHexString(hexString);
    }

    /**
     * Encodes the given <tt>String</tt> as an UTF-8 stream of bytes.
     *
     * @param utfString the <tt>String</tt> to encode
     * @return the raw UTF-encoded data
     */
    public static byte[] toUtf8(String utfString) {
        try {
            return utfString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'UTF-8'.", e);
        }
    }

    /**
     * Encodes the given <tt>String</tt> as a Windows CP1252 stream of bytes.
     *
     * @param winString the <tt>String</tt> to encode
     * @return the raw 1252-encoded data
     */
    public static byte[] toWindowsCP1252(String winString) {
        try {
            // CP1252 is not one of the charsets every Java platform must support, so this
            // exception can occur on some runtimes.
            return winString.getBytes("CP1252");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'CP1252'.", e);
        }
    }

}
