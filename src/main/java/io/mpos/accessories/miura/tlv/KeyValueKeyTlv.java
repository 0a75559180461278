/*
 * Wraps the key item of a key-value entry under tag 0xDF0D; once fromTlv has matched the tag, it
 * accepts any value length.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class KeyValueKeyTlv extends MappedAlphanumericSpecialTlv {
    /**
     * MiuraIdentifierTlv uses the same tag value, so the factory the caller picks decides which
     * class an item becomes.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF0D);

    private KeyValueKeyTlv(byte[] value) {
        super(tag, value);
    }

    public static KeyValueKeyTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag=" + ByteHelper.toHexShortString(tag));
        }
        return new KeyValueKeyTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Key-Value key item";
    }
}
