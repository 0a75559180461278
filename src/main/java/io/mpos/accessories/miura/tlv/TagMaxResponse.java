package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Largest reply of a stream transfer, in as few bytes as the value needs.
 */
public final class TagMaxResponse extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA303);

    private TagMaxResponse(byte[] value) {
        super(tag, value);
    }

    /**
     * Variable width: 0x0100 takes two bytes and 0xFF one, unlike the fixed three bytes of
     * TagLength.
     */
    public static TagMaxResponse create(int maxResponse) {
        return new TagMaxResponse(ByteHelper.intToStrippedByteArray(maxResponse));
    }

    @Override
    public final String getDescription() {
        return "MIURA Max Response";
    }
}
