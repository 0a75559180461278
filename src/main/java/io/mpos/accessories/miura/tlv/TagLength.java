/*
 * A binary TLV that states a stream transfer length in a fixed three-byte value.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Length of a stream transfer, in three bytes.
 */
public final class TagLength extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA302);

    private TagLength(byte[] value) {
        super(tag, value);
    }

    /**
     * The length is always written into three bytes, so a small length keeps its leading zero
     * bytes, unlike TagMaxResponse.
     */
    public static TagLength create(int length) {
        return new TagLength(ByteHelper.intTo24BitArray(length));
    }

    @Override
    public final String getDescription() {
        return "MIURA Length";
    }
}
