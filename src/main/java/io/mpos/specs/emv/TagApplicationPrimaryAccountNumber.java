/*
 * Holds the 5A account number as compressed numeric digits of any length. create packs a digit
 * string, adding F padding when the digit count is odd. wrap checks only the tag.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPrimaryAccountNumber extends MappedCompressedNumericTlv {

    public static int TAG = Integer.parseInt("5A", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationPrimaryAccountNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationPrimaryAccountNumber create(String pan) {
        // Separators are removed first, so "4111 1111 1111 1111" packs to eight bytes with no
        // padding, while a fifteen-digit number ends in an F nibble.
        byte[] value = encodeValueVariableLength(EnDecodeHelper.removeAllExceptNumeric(pan));
        return new TagApplicationPrimaryAccountNumber(value);
    }

    public static TagApplicationPrimaryAccountNumber wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // The value length is taken as given, unlike the fixed-size tags.
        return new TagApplicationPrimaryAccountNumber(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Valid cardholder account number";
    }
}
