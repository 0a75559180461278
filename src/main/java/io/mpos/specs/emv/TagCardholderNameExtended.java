/*
 * Models the extended cardholder name, the element for names longer than TagCardholderName allows.
 * It follows the same pattern: a private constructor, a create that enforces an inclusive 27 to 45
 * byte window, and a wrap that checks the tag before passing the raw value to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Cardholder name extended
 * Identifier 9F0B
 * Tag size 27-45
 * Indicates the whole cardholder name when greater than 26 characters
 * using the same coding convention as in ISO 7813.
 */
public class TagCardholderNameExtended extends MappedAlphanumericSpecialTlv {

    public static int TAG = 40715;
    public static int MIN_LENGTH = 27;
    public static int MAX_LENGTH = 45;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagCardholderNameExtended(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderNameExtended create(byte[] vaue) {
        // The lower bound of 27 starts right after TagCardholderName's upper bound of 26, so a
        // name of any length from 2 to 45 bytes fits exactly one of the two classes; a 26-byte
        // value is rejected here.
        if(vaue.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The name must be at least " + MIN_LENGTH + " bytes long.");
        }
        if(vaue.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The name must not be longer than " + MAX_LENGTH + " bytes.");
        }
        return new TagCardholderNameExtended(vaue);
    }

    public static TagCardholderNameExtended wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813";
    }
}
