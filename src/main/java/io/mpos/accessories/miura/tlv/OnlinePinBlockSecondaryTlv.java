/*
 * Wraps an online PIN block carried under tag 0xDFAE05 as binary data; fromTlv checks the tag
 * only, so the block length is not enforced.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class OnlinePinBlockSecondaryTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE05);

    private OnlinePinBlockSecondaryTlv(byte[] value) {
        super(tag, value);
    }

    public static OnlinePinBlockSecondaryTlv fromTlv(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("Missing tag=" + ByteHelper.toHexShortString(tag));
        }
        return new OnlinePinBlockSecondaryTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        // This text is the same as in OnlinePinBlockTlv, so only the tag, 0xDFAE05 against
        // 0xDFAE04, tells the two apart.
        return "Online PIN Block";
    }
}
