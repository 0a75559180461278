/*
 * Abstract base for compressed numeric values: digits packed two per byte, left-aligned and padded
 * with F nibbles, which getValueAsString strips again. The static encoders build such values from
 * digit strings, either to a fixed byte count or to just the bytes the digits need.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.helper.EnDecodeHelper;

import java.util.Arrays;

public abstract class MappedCompressedNumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedCompressedNumericTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_NUMERIC_COMPRESSED;
    }

    protected MappedCompressedNumericTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_NUMERIC_COMPRESSED;
    }

    protected static byte[] encodeValueFixedLength(String value, int length) {
        byte[] result = new byte[length];
        // Unused trailing bytes stay FF. For example, "12345" with length 4 gives 12 34 5F FF.
        Arrays.fill(result, (byte) 0xFF);
        if (value.length() % 2 != 0) {
            value += "F";
        }

        byte[] hex = EnDecodeHelper.toHex(value);
        if (hex.length > result.length) {
            throw new IllegalArgumentException("The length of the data must not be larger than 'len'.");
        }

        System.arraycopy(hex, 0, result, 0, hex.length);

        return result;
    }

    protected static byte[] encodeValueVariableLength(String value) {

        // An odd digit count gets one F nibble so the digits fill whole bytes; "123" becomes 12
        // 3F.
        if (value.length() % 2 != 0) {
            value = value + "F";
        }

        return EnDecodeHelper.toHex(value);
    }
}
