/*
 * Wraps one byte of keyboard data read from a TLV item; fromTlv throws IllegalArgumentException
 * when the tag differs or the value is not exactly one byte long, so each instance carries a
 * single byte.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class KeyboardDataTlv extends MappedNumericTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14656005);

    private KeyboardDataTlv(byte[] value) {
        super(tag, value);
    }

    public static KeyboardDataTlv fromTlv(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(tag));
        }
        // An empty or multi-byte value is rejected here, not trimmed.
        if (tlv.getValue().length != 1) {
            throw new IllegalArgumentException("The value must have a length of: 1");
        }
        return new KeyboardDataTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Keyboard Data";
    }
}
