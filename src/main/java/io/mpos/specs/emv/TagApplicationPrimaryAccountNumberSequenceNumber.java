/*
 * Holds the 5F34 sequence number as a single BCD byte. create packs a digit string into that byte.
 * wrap re-types a parsed primitive after checking its tag and that its value is exactly one byte.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPrimaryAccountNumberSequenceNumber extends MappedNumericTlv {

    public static int TAG = Integer.parseInt("5F34", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int FIXED_LENGTH = 1;

    private TagApplicationPrimaryAccountNumberSequenceNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationPrimaryAccountNumberSequenceNumber create(String psn) {
        // Non-digits are stripped before packing, so "01" gives the byte 01. Anything that needs
        // two bytes makes encodeValueFixedLength throw.
        byte[] value = encodeValueFixedLength(EnDecodeHelper.removeAllExceptNumeric(psn), FIXED_LENGTH);
        return new TagApplicationPrimaryAccountNumberSequenceNumber(value);
    }

    public static TagApplicationPrimaryAccountNumberSequenceNumber wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Requiring exactly one byte keeps decodeValue and getValueAsString consistent with values
        // made by create.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }

        return new TagApplicationPrimaryAccountNumberSequenceNumber(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN";
    }
}
