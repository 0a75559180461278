/*
 * Wraps a numeric element with tag 5F34 whose value is one or two BCD bytes. create packs a digit
 * string into two right-aligned bytes. wrap accepts parsed values of either length once the tag
 * matches.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPAN extends MappedNumericTlv {

    public static int TAG = Integer.parseInt("5F34", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int FIXED_LENGTH = 2;

    private TagApplicationPAN(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationPAN create(String psn) {
        // Non-digits are stripped first; "01" is placed right-aligned as 00 01, and a digit string
        // needing more than two bytes throws.
        byte[] value = encodeValueFixedLength(EnDecodeHelper.removeAllExceptNumeric(psn), FIXED_LENGTH);
        return new TagApplicationPAN(value);
    }

    public static TagApplicationPAN wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Only the tag and a one- or two-byte length are checked.
        if (primitiveTlv.getValue().length < 1 || primitiveTlv.getValue().length > FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of 1 to: " + FIXED_LENGTH);
        }

        // A one-byte value is kept as it is, so create and wrap can yield values of different
        // lengths for the same number.
        return new TagApplicationPAN(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN ";
    }

}
