/*
 * Wraps a one-byte status under tag 0xDFAE01; fromTlv requires the tag to match and the value to
 * be exactly one byte, and getStatus hands back that byte.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class P2peStatusTlv extends MappedNumericTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE01);

    private P2peStatusTlv(byte[] value) {
        super(tag, value);
    }

    public static P2peStatusTlv fromTlv(final PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {

            if (tlv.getValue().length == 1) {
                return new P2peStatusTlv(tlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of=1");
            }
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The byte is returned signed as stored, so a status of 0x80 or more reads as negative unless
     * masked with 0xFF.
     */
    public final byte getStatus() {
        return value[0];
    }

    @Override
    public final String getDescription() {
        return "MIURA P2PE Status";
    }
}
