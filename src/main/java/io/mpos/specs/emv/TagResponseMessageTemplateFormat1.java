/*
 * Models response message template format 1 as a variable-content TLV. create accepts any value
 * bytes unchanged, and wrap re-types a parsed primitive TLV after confirming it carries this tag,
 * so a parsed response body keeps its bytes as read.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedVariableTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagResponseMessageTemplateFormat1 extends MappedVariableTlv {

    /**
     * 128 is 0x80.
     */
    public static int TAG = 128;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    private TagResponseMessageTemplateFormat1(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagResponseMessageTemplateFormat1 create(byte[] vaue) {
        return new TagResponseMessageTemplateFormat1(vaue);
    }

    public static TagResponseMessageTemplateFormat1 wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Contains the data objects (without tags and lengths) returned by the ICC in response to a command";
    }
}
