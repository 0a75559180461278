/*
 * Models the cardholder name as an alphanumeric-special TLV with a byte-length window. create is
 * the one place that enforces the 2 to 26 byte range, and wrap reaches it after confirming the
 * tag, so every instance built by either factory has a value inside that range.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Cardholder name
 * Identifier 5F20
 * Tag size 2-26
 * Indicates cardholder name according to ISO 7813
 */
public class TagCardholderName extends MappedAlphanumericSpecialTlv {

    public static int TAG = 24352;
    public static int MIN_LENGTH = 2;
    public static int MAX_LENGTH = 26;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    private TagCardholderName(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderName create(byte[] vaue) {
        // Both bounds are inclusive: a 1-byte value is rejected, 2 and 26 bytes are accepted, 27
        // is rejected; a null array fails on the length read before any range check.
        if(vaue.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The name must be at least " + MIN_LENGTH + " bytes long.");
        }
        if(vaue.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The name must not be longer than " + MAX_LENGTH + " bytes.");
        }

        return new TagCardholderName(vaue);
    }

    public static TagCardholderName wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates cardholder name according to ISO 7813";
    }
}
