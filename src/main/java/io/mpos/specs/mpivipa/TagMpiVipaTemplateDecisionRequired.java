/*
 * Turns a parsed constructed TLV with tag 0xE2 into the typed decision-required template by
 * copying over its child items.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Decision Required Command Template
 */
public class TagMpiVipaTemplateDecisionRequired extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE2;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside this package that is not a subclass must go through wrap.
     */
    protected TagMpiVipaTemplateDecisionRequired() {
        super(TAG_BYTES);
    }

    /**
     * Throws IllegalArgumentException for any other tag. Otherwise a fresh instance receives the
     * source's items through addItems, and the source object itself is not returned.
     */
    public static TagMpiVipaTemplateDecisionRequired wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        TagMpiVipaTemplateDecisionRequired instance = new TagMpiVipaTemplateDecisionRequired();
        instance.addItems(constructedTlv.getItems());
        return instance;
    }

    @Override
    public String getDescription() {
        return "MIURA Decision Required Template";
    }
}
