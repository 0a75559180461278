/*
 * Wraps the reader's SRED KSN element (tag 0xDFAE03) as a binary TLV, built only through fromTlv
 * after a tag check.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SredKsnTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE03);

    private SredKsnTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * Only the tag is checked. Any value length, including zero, is accepted and passed to the
     * base class unchanged.
     */
    public static SredKsnTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new SredKsnTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA SRED KSN";
    }
}
