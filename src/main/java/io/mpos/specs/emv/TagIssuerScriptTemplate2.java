/*
 * Models issuer script template 2, a constructed TLV whose content is a list of child TLV objects.
 * wrap checks the tag and passes the parsed child list to create, which rejects null and stores
 * the list in the inherited items field through the private constructor. It matches
 * TagIssuerScriptTemplate1 apart from its tag and description.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

public class TagIssuerScriptTemplate2 extends AbstractMappedConstructedTlv {

    /**
     * 114 is 0x72.
     */
    public static int TAG = 114;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerScriptTemplate2() {
        super(TAG_BYTES);
    }

    private TagIssuerScriptTemplate2(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        this.items = items;
    }

    public static TagIssuerScriptTemplate2 create(ArrayList<TlvObject> items) {
        if (items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }
        return new TagIssuerScriptTemplate2(items);
    }

    public static TagIssuerScriptTemplate2 wrap(ConstructedTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return TagIssuerScriptTemplate2.create(tlv.getItems());
    }

    @Override
    public String getDescription() {
        return "Contains proprietary issuer data for transmission to the ICC after the second GENERATE AC command";
    }
}
