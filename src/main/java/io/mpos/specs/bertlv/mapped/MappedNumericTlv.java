/*
 * Abstract base for numeric values stored as right-aligned BCD with leading zero bytes. It encodes
 * digit strings to a fixed byte count and decodes the stored value back to a long through
 * decodeBCD.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.helper.EnDecodeHelper;

import java.util.Arrays;

public abstract class MappedNumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedNumericTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_NUMERIC;
    }

    protected MappedNumericTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_NUMERIC;
    }

    protected static byte[] encodeValueFixedLength(String value, int len) {
        byte[] result = new byte[len];
        Arrays.fill(result, (byte) 0x00);

        byte[] hex = EnDecodeHelper.toHex(value);
        if (hex.length > result.length) {
            throw new IllegalArgumentException("The length of the data must not be larger than 'len'.");
        }

        // Right alignment keeps the number's value: "1234" packed into 6 bytes gives 00 00 00 00
        // 12 34.
        System.arraycopy(hex, 0, result, result.length - hex.length, hex.length);
        return result;
    }

    public long decodeValue() {
        return EnDecodeHelper.decodeBCD(getValue());
    }

}
