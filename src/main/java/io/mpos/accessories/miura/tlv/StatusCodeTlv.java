/*
 * Wraps the one-byte status code element (tag 0xC3) of a reader response as a binary TLV. fromTlv
 * checks the tag and then the length before it builds an instance.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class StatusCodeTlv extends MappedBinaryTlv {
    /**
     * A one-byte tag, unlike the three-byte DFxxxx tags of the other wrappers here.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xC3);

    private StatusCodeTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * Throws IllegalArgumentException if the tag is not 0xC3, then again if the value is not
     * exactly one byte long.
     */
    public static StatusCodeTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        // One status byte is required, so callers can read index 0 without bounds checks.
        if (tlv.getValue().length != 1) {
            throw new IllegalArgumentException("The value must have a length of=1");
        }
        return new StatusCodeTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Status Code";
    }
}
