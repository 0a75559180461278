/*
 * Turns a parsed constructed TLV with tag 0xE6 into the typed device-status-changed template by
 * copying over its child items.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Device Status Changed Command Template
 */
public class TagMpiVipaTemplateDeviceStatusChanged extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE6;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside this package that is not a subclass obtains instances from wrap.
     */
    protected TagMpiVipaTemplateDeviceStatusChanged() {
        super(TAG_BYTES);
    }

    /**
     * A mismatched tag throws IllegalArgumentException before anything is created. On a match, a
     * new instance is filled with the source's items via addItems rather than reusing the source.
     */
    public static TagMpiVipaTemplateDeviceStatusChanged wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        TagMpiVipaTemplateDeviceStatusChanged instance = new TagMpiVipaTemplateDeviceStatusChanged();
        instance.addItems(constructedTlv.getItems());
        return instance;
    }

    @Override
    public String getDescription() {
        return "MIURA Device Status Changed Template";
    }
}
