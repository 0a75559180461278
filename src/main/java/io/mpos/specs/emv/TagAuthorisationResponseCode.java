/*
 * Models the EMV authorisation response code as an alphanumeric TLV bound to one tag. An instance
 * comes either from raw value bytes through create, or from an already parsed primitive TLV
 * through wrap, which checks the tag and then delegates to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Authorization Response Code
 * Identifier 8A
 * Tag size 2
 * Code that defines the disposition of a message
 */
public class TagAuthorisationResponseCode extends MappedAlphanumericTlv {

    public static int TAG = 138;
    public static int FIXED_LENGTH = 2;

    /**
     * Computed once from TAG when the class loads; 138 is 0x8A, the identifier given in the class
     * comment.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagAuthorisationResponseCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagAuthorisationResponseCode create(byte[] vaue) {
        return new TagAuthorisationResponseCode(vaue);
    }

    public static TagAuthorisationResponseCode wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }

}
