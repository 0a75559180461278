/*
 * Models the file control information template as a constructed TLV that holds child TLV objects
 * instead of a raw value. wrap re-types a parsed ConstructedTlv by checking its tag and handing
 * its child list to create, which rejects null and stores the list in the inherited items field.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

public class TagFileControlInformationTemplate extends AbstractMappedConstructedTlv {

    /**
     * 111 is 0x6F.
     */
    public static int TAG = 111;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    public TagFileControlInformationTemplate() {
        super(TAG_BYTES);
    }

    private TagFileControlInformationTemplate(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        // The list reference is stored as given, so later changes made through the caller's
        // reference show up in this template.
        this.items = items;
    }

    public static TagFileControlInformationTemplate create(ArrayList<TlvObject> items) {
        if(items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }
        return new TagFileControlInformationTemplate(items);
    }

    public static TagFileControlInformationTemplate wrap(ConstructedTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(tlv.getItems());
    }

    @Override
    public String getDescription() {
        return "Identifies the FCI template according to ISO/IEC 7816-4";
    }
}
