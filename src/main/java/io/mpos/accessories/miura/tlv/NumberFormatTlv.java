/*
 * Builds a two-byte number format item from bytes the caller supplies; there is no parsing
 * factory, so instances come only from fromBytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class NumberFormatTlv extends MappedNumericTlv {
    private static byte[] tag = ByteHelper.intToStrippedByteArray(14656007);

    private NumberFormatTlv(byte[] value) {
        super(tag, value);
    }

    public static NumberFormatTlv fromBytes(byte firstByte, byte secondByte) {
        // firstByte becomes value[0] and secondByte becomes value[1].
        return new NumberFormatTlv(new byte[]{firstByte, secondByte});
    }

    @Override
    public final String getDescription() {
        return "MIURA Number Format";
    }
}
