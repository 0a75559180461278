/*
 * Turns a parsed constructed TLV with tag 0xE4 into the typed online-authorisation-required
 * template by copying over its child items.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Online Authorization Required Response Template
 */
public class TagMpiVipaTemplateOnlineAuthorisationRequired extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE4;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside this package that is not a subclass must obtain instances through
     * wrap.
     */
    protected TagMpiVipaTemplateOnlineAuthorisationRequired() {
        super(TAG_BYTES);
    }

    /**
     * Rejects any tag other than 0xE4 with IllegalArgumentException. An accepted TLV's items are
     * handed to addItems on a new instance, which is returned in place of the source.
     */
    public static TagMpiVipaTemplateOnlineAuthorisationRequired wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        TagMpiVipaTemplateOnlineAuthorisationRequired instance = new TagMpiVipaTemplateOnlineAuthorisationRequired();
        instance.addItems(constructedTlv.getItems());
        return instance;
    }

    @Override
    public String getDescription() {
        return "MIURA Online Authorisation Required Template";
    }
}
