/*
 * Models the application primary account number as a compressed numeric TLV. create takes a
 * textual PAN, keeps only what removeAllExceptNumeric returns, limits it to 19 digits and packs it
 * through the superclass encoder. wrap instead accepts already packed bytes, checking the tag and
 * a byte cap, and does not go through create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Name: Application Primary Account Number (PAN)
 * Identifier 5A
 * Tag size 19
 * Valid cardholder account number
 */
public class TagPAN extends MappedCompressedNumericTlv {

    public static int TAG = 90;
    public static int MAX_LENGTH_DIGITS = 19;
    /**
     * The byte cap allows two digits per byte and rounds up: (19 + 1) / 2 gives 10 bytes.
     */
    public static int MAX_LENGTH_BYTES = (MAX_LENGTH_DIGITS + 1) / 2;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagPAN(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagPAN create(String vaue) {
        // The 19-digit limit applies to the filtered string and not to the raw input, so
        // characters removed here do not count toward it.
        String numericValue = EnDecodeHelper.removeAllExceptNumeric(vaue);
        if(numericValue.length() > MAX_LENGTH_DIGITS) {
            throw new IllegalArgumentException("The pan must not be longer than 19 digits.");
        }

        byte[] compressedValue = MappedCompressedNumericTlv.encodeValueVariableLength(numericValue);
        return new TagPAN(compressedValue);
    }

    public static TagPAN wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if(tlv.getValue().length > MAX_LENGTH_BYTES) {
            throw new IllegalArgumentException("The value must not be larger than : " + MAX_LENGTH_BYTES);
        }

        return new TagPAN(tlv.getValue());
    }


    @Override
    public String getDescription() {
        return "Application Primary Account Number (PAN); Valid cardholder account number";
    }
}
