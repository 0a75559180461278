/*
 * A binary TLV that is present or absent. create always sets its single value byte to 0x01.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Marks a transaction start that carries the extra options.
 */
public final class TagFlags extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA404);

    private TagFlags(byte[] value) {
        super(tag, value);
    }

    /**
     * Takes no argument, so there is no way to send a value other than 0x01.
     */
    public static TagFlags create() {
        return new TagFlags(new byte[]{0x01});
    }

    @Override
    public final String getDescription() {
        return "MIURA Transaction Flags";
    }
}
