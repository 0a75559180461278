/*
 * Wraps the online PIN block under tag 0xDFAE04 as binary data, built only through fromTlv, which
 * throws IllegalArgumentException naming the expected tag when the item carries another.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class OnlinePinBlockTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE04);

    private OnlinePinBlockTlv(byte[] value) {
        super(tag, value);
    }

    public static OnlinePinBlockTlv fromTlv(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("Missing tag=" + ByteHelper.toHexShortString(tag));
        }
        // The value is passed on without a length check.
        return new OnlinePinBlockTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Online PIN Block";
    }
}
