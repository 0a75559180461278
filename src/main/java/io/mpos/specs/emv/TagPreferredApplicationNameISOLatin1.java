/*
 * Models the preferred application name as an ISO Latin-1 alphanumeric TLV. wrap is the only
 * factory: it checks the tag and builds the instance directly from the parsed bytes with no length
 * rule, and the protected constructor is open to subclasses and this package.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphaNumericISOLatin1Tlv;
import io.mpos.specs.helper.ByteHelper;

public class TagPreferredApplicationNameISOLatin1 extends MappedAlphaNumericISOLatin1Tlv {

    /**
     * 40722 is 0x9F12.
     */
    public static int TAG = 40722;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    protected TagPreferredApplicationNameISOLatin1(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagPreferredApplicationNameISOLatin1 wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagPreferredApplicationNameISOLatin1(tlv.getValue());
    }


    @Override
    public String getDescription() {
        return "Preferred application label";
    }


}
