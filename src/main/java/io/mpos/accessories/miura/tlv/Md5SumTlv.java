/*
 * Wraps a 16-byte MD5 digest read from a TLV item; fromTlv checks the tag first, then the length,
 * and throws IllegalArgumentException if either check fails.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class Md5SumTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14656260);


    private Md5SumTlv(final byte[] value) {
        super(tag, value);
    }

    public static Md5SumTlv fromTlv(final PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            // An MD5 digest is 128 bits, so exactly 16 bytes are required; a 32-character hex text
            // form of the digest would fail here.
            if (tlv.getValue().length == 16) {
                return new Md5SumTlv(tlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of=16");
            }
        }
        throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
    }

    @Override
    public final String getDescription() {
        return "MIURA MD5SUM";
    }
}
