/*
 * A primitive value TLV from configuration and reset replies, held as alphanumeric special text.
 * It is built only by fromTlv, from a parsed primitive with a matching tag.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MiuraValueTlv extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF7F);

    private MiuraValueTlv(byte[] value) {
        super(tag, value);
    }

    public static MiuraValueTlv fromTlv(PrimitiveTlv tlv) {
        // A wrong tag throws with the expected tag in hex, so a caller that passes the wrong child
        // finds out at once.
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new MiuraValueTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Value (for GetConfiguration and Reset)";
    }
}
