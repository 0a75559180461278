/*
 * Builds an offset item from an int, which ByteHelper.intTo24BitArray turns into bytes; instances
 * come only from fromOffset.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class OffsetTlv extends MappedNumericTlv {
    private static byte[] tag = ByteHelper.intToStrippedByteArray(14656257);

    private OffsetTlv(byte[] value) {
        super(tag, value);
    }

    public static OffsetTlv fromOffset(int offset) {
        // No range check is made before the conversion.
        return new OffsetTlv(ByteHelper.intTo24BitArray(offset));
    }

    @Override
    public final String getDescription() {
        return "MIURA Offset";
    }
}
