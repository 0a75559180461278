/*
 * Wraps the status text element (tag 0xC4) as an alphanumeric-special TLV. fromTlv checks only the
 * tag, so text of any length, including none, is accepted.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class StatusTextTlv extends MappedAlphanumericSpecialTlv {
    /**
     * One-byte tag, the same width as the 0xC3 status code tag.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xC4);

    private StatusTextTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * No length or content check is made here; the base class receives the raw value bytes.
     */
    public static StatusTextTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new StatusTextTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Status Text";
    }
}
