/*
 * Builds the prompt indexes element (tag 0xDFA206) from three ints; create is the only way to make
 * one, and it always yields three value bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * The three prompt (display line) indexes of a numeric or card data entry, one byte each.
 */
public final class PromptIndexesTlv extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA206);

    private PromptIndexesTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * The byte casts keep only the low 8 bits, so 3 becomes 0x03, 255 becomes 0xFF and 256 wraps
     * to 0x00.
     */
    public static PromptIndexesTlv create(int first, int second, int third) {
        return new PromptIndexesTlv(new byte[]{(byte) first, (byte) second, (byte) third});
    }

    @Override
    public final String getDescription() {
        return "MIURA Prompt Indexes";
    }
}
