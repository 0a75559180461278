/*
 * Models issuer script template 1, a constructed TLV whose content is a list of child TLV objects.
 * wrap checks the tag and passes the parsed child list to create, which rejects null and stores
 * the list in the inherited items field through the private constructor. Both constructors are
 * private, so other classes can only obtain an instance through create or wrap.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

public class TagIssuerScriptTemplate1 extends AbstractMappedConstructedTlv {

    /**
     * 113 is 0x71.
     */
    public static int TAG = 113;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerScriptTemplate1() {
        super(TAG_BYTES);
    }

    private TagIssuerScriptTemplate1(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        this.items = items;
    }

    public static TagIssuerScriptTemplate1 create(ArrayList<TlvObject> items) {
        if (items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }
        return new TagIssuerScriptTemplate1(items);
    }

    public static TagIssuerScriptTemplate1 wrap(ConstructedTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return TagIssuerScriptTemplate1.create(tlv.getItems());
    }

    @Override
    public String getDescription() {
        return "Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command";
    }

}
