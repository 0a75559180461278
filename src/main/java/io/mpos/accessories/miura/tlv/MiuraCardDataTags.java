/*
 * A primitive TLV that carries the reader's card data as alphanumeric special text. create builds
 * one from raw bytes to send it on. fromTlv turns a parsed primitive with a matching tag into this
 * type.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MiuraCardDataTags extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE22);

    /**
     * Both factories end in this constructor, which always pairs the value with the class tag.
     */
    private MiuraCardDataTags(byte[] value) {
        super(tag, value);
    }

    /**
     * Wraps the track data for sending, as the reader delivered it.
     */
    public static MiuraCardDataTags create(byte[] cardData) {
        return new MiuraCardDataTags(cardData);
    }

    public static MiuraCardDataTags fromTlv(PrimitiveTlv tlv) {
        // A parsed TLV with any other tag fails here with its expected tag in hex, and no instance
        // is built.
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new MiuraCardDataTags(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Masked Track 2";
    }
}
