/*
 * Turns a parsed constructed TLV with tag 0xE5 into the typed transaction-declined template by
 * copying over its child items.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Transaction Declined Response Template
 */
public class TagMpiVipaTemplateTransactionDeclined extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE5;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside this package that is not a subclass obtains instances from wrap.
     */
    protected TagMpiVipaTemplateTransactionDeclined() {
        super(TAG_BYTES);
    }

    /**
     * Any tag other than 0xE5 throws IllegalArgumentException. Otherwise the source's items go
     * through addItems into a new instance, which is what the caller gets back.
     */
    public static TagMpiVipaTemplateTransactionDeclined wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        TagMpiVipaTemplateTransactionDeclined instance = new TagMpiVipaTemplateTransactionDeclined();
        instance.addItems(constructedTlv.getItems());
        return instance;
    }

    @Override
    public String getDescription() {
        return "MIURA Transaction Declined Template";
    }
}
