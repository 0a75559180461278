/*
 * Builds the card field element (tag 0xDFA401) that goes out with a card data prompt; create is
 * the only way to get an instance.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * The code of the card field a card data prompt asks for.
 */
public final class CardFieldTlv extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA401);

    private CardFieldTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * No null or length check is made; the value goes straight to the base class.
     */
    public static CardFieldTlv create(byte[] value) {
        return new CardFieldTlv(value);
    }

    @Override
    public final String getDescription() {
        return "MIURA Card Field";
    }
}
