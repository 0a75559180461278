/*
 * Wraps MAC data under tag 0xDFAE06 as raw binary; fromTlv checks only the tag, so the value
 * length is whatever the reader sent.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MacDataTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE06);

    private MacDataTlv(byte[] value) {
        super(tag, value);
    }

    public static MacDataTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            // The message shows the tag in the short hex form, unlike the classes that report it
            // with toHexString.
            throw new IllegalArgumentException("Missing tag=" + ByteHelper.toHexShortString(tag));
        }
        return new MacDataTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MAC Data";
    }
}
