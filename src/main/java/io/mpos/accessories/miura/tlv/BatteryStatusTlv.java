/*
 * Wraps the reader's battery status element (tag 0xDFA20B) as a numeric TLV. fromTlv checks a
 * parsed primitive element and hands its value to the base class, and getBatteryStatus reads that
 * one byte back.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class BatteryStatusTlv extends MappedNumericTlv {
    /**
     * Public so that code outside the class can match elements against it; fromTlv rejects any
     * element without this tag.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20B);

    /**
     * Private, so instances only come from fromTlv and always pass its tag and length checks.
     */
    private BatteryStatusTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * Both checks throw IllegalArgumentException. An element with another tag fails first, and an
     * empty or two-byte value fails the length check.
     */
    public static BatteryStatusTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        // One status byte is required, so callers can read index 0 without bounds checks.
        if (tlv.getValue().length != 1) {
            throw new IllegalArgumentException("The value must have a length of=1");
        }
        return new BatteryStatusTlv(tlv.getValue());
    }

    /**
     * The raw signed byte: 0 on battery, 1 charging, 2 full; 0xFF comes back as -1.
     */
    public final byte getBatteryStatus() {
        return value[0];
    }

    @Override
    public final String getDescription() {
        return "MIURA Battery Status";
    }
}
