/*
 * Wraps the value item of a key-value entry under tag 0xDF7F; fromTlv checks only the tag, so any
 * value length is accepted.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class KeyValueValueTlv extends MappedAlphanumericSpecialTlv {
    /**
     * MiuraVersionTlv shares this tag value but also demands 16 bytes, so the caller's choice of
     * factory decides how the item is read.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF7F);

    private KeyValueValueTlv(byte[] value) {
        super(tag, value);
    }

    public static KeyValueValueTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag=" + ByteHelper.toHexShortString(tag));
        }
        return new KeyValueValueTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Key-Value value item";
    }
}
