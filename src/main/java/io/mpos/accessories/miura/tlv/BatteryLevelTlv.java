/*
 * Wraps a one-byte battery level from a BER-TLV item; fromTlv checks the tag and the value length
 * before it calls the private constructor, so getBatteryLevel always has value[0] to read.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class BatteryLevelTlv extends MappedNumericTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14656010);

    private BatteryLevelTlv(byte[] value) {
        super(tag, value);
    }

    public static BatteryLevelTlv fromTlv(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(tag));
        }
        if (tlv.getValue().length != 1) {
            throw new IllegalArgumentException("The value must have a length of: 1");
        }
        return new BatteryLevelTlv(tlv.getValue());
    }

    /**
     * Returns the raw signed byte, so a level stored above 127 comes back negative unless the
     * caller masks it with 0xFF.
     */
    public final byte getBatteryLevel() {
        return value[0];
    }

    @Override
    public final String getDescription() {
        return "MIURA Battery Level";
    }
}
