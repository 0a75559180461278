/*
 * Models the issuer code table index as a numeric TLV. It has no create factory: wrap checks the
 * tag and builds the instance straight from the parsed value. The protected constructor is open to
 * subclasses and to this package.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagIssuerCodeTableIndex extends MappedNumericTlv {

    /**
     * 40721 is 0x9F11.
     */
    public static int TAG = 40721;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Code table index of ISO Latin1
     */
    public static final String LATIN1_CODE_TABLE_INDEX = "1";

    protected TagIssuerCodeTableIndex(byte[] value) {
        super(TAG_BYTES, value);
    }


    public static TagIssuerCodeTableIndex wrap(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagIssuerCodeTableIndex(tlv.getValue());
    }


    @Override
    public String getDescription() {
        return "Index of table used to decode a string into ISO-8859";
    }


}
