/*
 * Builds and checks the 9F03 numeric secondary amount element. create packs a digit string into
 * six right-aligned BCD bytes. wrap re-types a primitive that was already parsed, after checking
 * its tag and that its value is exactly six bytes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Holds the data of EMV Tag 0x9F03.
 */
public class TagAmountOther extends MappedNumericTlv {

    public static int TAG = Integer.parseInt("9F03", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int FIXED_LENGTH = 6;

    private TagAmountOther(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagAmountOther create(String amount) {
        // Non-digits are dropped first, so "5.00" becomes "500". Any digit string that packs into
        // more than six bytes makes encodeValueFixedLength throw.
        byte[] value = encodeValueFixedLength(EnDecodeHelper.removeAllExceptNumeric(amount), FIXED_LENGTH);
        return new TagAmountOther(value);
    }

    public static TagAmountOther wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Only an exact six-byte value is accepted, so wrapped values have the same layout that
        // create produces.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }

        return new TagAmountOther(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Secondary amount associated with the transaction representing a cashback amount";
    }

}
