/*
 * Covers the byte helpers the TLV and APDU code build on: hex text in and out, big-endian integer
 * packing and unpacking, BCD packing with left zero padding, and byte-pattern search from an
 * offset.
 */
package io.mpos.specs.helper;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ByteHelperTest {

    /**
     * Includes a byte above 0x7F and a zero byte to catch sign and leading-zero mistakes in the
     * hex conversions.
     */
    private static final byte[] BYTES = {(byte) 0x9F, 0x02, 0x00, (byte) 0xAB};

    @Test
    public void hexStringsRoundTrip() {
        assertEquals("9F0200AB", ByteHelper.toHexShortString(BYTES));
        assertEquals("9F 02 00 AB", ByteHelper.toHexString(BYTES));
        // Parsing accepts lowercase digits.
        assertArrayEquals(BYTES, ByteHelper.fromHexString("9f0200ab"));
        // The spaced output of toHexString parses back, so spaces are skipped as separators.
        assertArrayEquals(BYTES, ByteHelper.fromHexString(ByteHelper.toHexString(BYTES)));
        // Null input returns null rather than throwing.
        assertNull(ByteHelper.fromHexString(null));
    }

    @Test
    public void separatorsAreSkippedAndOddDigitsArePaddedOnTheLeft() {
        assertArrayEquals(new byte[]{0x30, 0x38}, ByteHelper.fromHexString("30:38"));
        // An odd digit count is padded with a leading zero, so 12345 reads as 01 23 45.
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45}, ByteHelper.fromHexString("12345"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonHexCharacterIsRejected() {
        // G is not a hex digit, so parsing throws NumberFormatException rather than skipping it.
        ByteHelper.fromHexString("0G");
    }

    @Test
    public void intToStrippedByteArrayDropsLeadingZeroBytesOnly() {
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x02}, ByteHelper.intToStrippedByteArray(0x9F02));
        assertArrayEquals(new byte[]{0x5A}, ByteHelper.intToStrippedByteArray(0x5A));
        // Only leading zero bytes are dropped; the zero inside DF 00 57 stays.
        assertArrayEquals(new byte[]{(byte) 0xDF, 0x00, 0x57}, ByteHelper.intToStrippedByteArray(0xDF0057));
        // Zero still keeps one byte, so the result is never empty.
        assertArrayEquals(new byte[]{0x00}, ByteHelper.intToStrippedByteArray(0));
        // 0x80000000 is negative as an int, yet all four bytes come back with no sign extension.
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 0}, ByteHelper.intToStrippedByteArray(0x80000000));
    }

    @Test
    public void integersFromAndToBigEndianBytes() {
        // Bytes are read big-endian: 0x01 * 256 + 0x2C is 300.
        assertEquals(300, ByteHelper.to32BitInteger(new byte[]{0x01, 0x2C}));
        // Four 0xFF bytes fill all 32 bits, so the signed result is -1.
        assertEquals(-1, ByteHelper.to32BitInteger(new byte[]{-1, -1, -1, -1}));
        assertArrayEquals(new byte[]{0x01, 0x00, (byte) 0xFF}, ByteHelper.intTo24BitArray(0x100FF));
        // 0xC8 is -56 as a Java byte and 200 when read as unsigned.
        assertEquals(200, ByteHelper.signedByteToUnsigned((byte) 0xC8));
    }

    @Test
    public void intToBcdPadsOnTheLeft() {
        // 42 fills one byte as two BCD digits, and the three bytes before it are zero.
        assertArrayEquals(new byte[]{0, 0, 0, 0x42}, ByteHelper.intToBCD(42, 4));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ByteHelper.intToBCD(12345678, 4));
    }

    @Test(expected = IllegalArgumentException.class)
    public void intToBcdRejectsTooManyDigits() {
        // Nine digits need five bytes, one more than the four requested, so the call throws.
        ByteHelper.intToBCD(123456789, 4);
    }

    @Test
    public void findLocatesPatternFromOffset() {
        byte[] data = "a\"data\":\"xy\"".getBytes();
        // find returns the index where the pattern starts, here 1, after the leading a.
        assertEquals(1, ByteHelper.find(data, "\"data\":".getBytes(), 0));
        // The search starts at index 7 (the colon), and the next quote is at index 8.
        assertEquals(8, ByteHelper.find(data, (byte) '"', 7));
        // A pattern that does not occur gives -1.
        assertEquals(-1, ByteHelper.find(data, "OS-V".getBytes(), 0));
    }
}
