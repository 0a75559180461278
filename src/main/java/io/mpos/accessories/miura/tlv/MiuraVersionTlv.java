/*
 * Holds a 16-byte version value under tag 0xDF7F, read through fromTlv, which throws
 * IllegalArgumentException for a different tag or for any length other than 16.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MiuraVersionTlv extends MappedBinaryTlv {
    /**
     * KeyValueValueTlv uses the same tag with no length rule, so a value that isn't 16 bytes long
     * passes only that class.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF7F);

    private MiuraVersionTlv(byte[] value) {
        super(tag, value);
    }

    public static MiuraVersionTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        if (tlv.getValue().length != 16) {
            throw new IllegalArgumentException("The value must have a length of: 16");
        }
        return new MiuraVersionTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Version (for GetContactlessKernelHash)";
    }
}
