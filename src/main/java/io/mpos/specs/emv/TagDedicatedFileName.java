/*
 * Models the dedicated file name from ISO/IEC 7816-4 as a binary TLV. No length rule applies:
 * create accepts any byte array, and wrap only verifies that the parsed TLV carries this class's
 * tag before reusing its value.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: DF name
 * Identifier 84
 * Identifies the name of the DF as described in ISO/IEC 7816-4
 */
public class TagDedicatedFileName extends MappedBinaryTlv {

    /**
     * 132 is 0x84, matching the identifier in the class comment.
     */
    public static int TAG = 132;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    private TagDedicatedFileName(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagDedicatedFileName create(byte[] vaue) {
        return new TagDedicatedFileName(vaue);
    }

    public static TagDedicatedFileName wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies the name of the DF as described in ISO/IEC 7816-4";
    }
}
