package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * The code of the card field a card data prompt asks for.
 */
public final class TagCardStatus extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA401);

    private TagCardStatus(byte[] value) {
        super(tag, value);
    }

    /**
     * The bytes are wrapped as given, with no length check; callers supply the field code.
     */
    public static TagCardStatus create(byte[] value) {
        return new TagCardStatus(value);
    }

    @Override
    public final String getDescription() {
        return "MIURA Card Field";
    }
}
