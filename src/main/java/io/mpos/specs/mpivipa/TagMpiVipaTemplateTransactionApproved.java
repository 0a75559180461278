/*
 * Turns a parsed constructed TLV with tag 0xE3 into the typed transaction-approved template by
 * copying over its child items.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Transaction Approved Response Template
 */
public class TagMpiVipaTemplateTransactionApproved extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE3;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside this package that is not a subclass obtains instances from wrap.
     */
    protected TagMpiVipaTemplateTransactionApproved() {
        super(TAG_BYTES);
    }

    /**
     * A wrong tag throws IllegalArgumentException. A matching TLV's items are passed to addItems
     * on a new instance, so the returned object is distinct from the argument.
     */
    public static TagMpiVipaTemplateTransactionApproved wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        TagMpiVipaTemplateTransactionApproved instance = new TagMpiVipaTemplateTransactionApproved();
        instance.addItems(constructedTlv.getItems());
        return instance;
    }

    @Override
    public String getDescription() {
        return "MIURA Transaction Approved Template";
    }
}
