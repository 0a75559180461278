/*
 * A one-byte binary TLV for the amount line flag. create wraps any byte given, without checking
 * it.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * One-byte flag sent with the amount of a numeric entry.
 */
public final class TagFlag extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA209);

    private TagFlag(byte[] value) {
        super(tag, value);
    }

    /**
     * Any byte value is accepted; the result is always a one-byte value.
     */
    public static TagFlag create(byte flag) {
        return new TagFlag(new byte[]{flag});
    }

    @Override
    public final String getDescription() {
        return "MIURA Amount Line Flag";
    }
}
