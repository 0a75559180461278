/*
 * Builds the command template, a constructed TLV with tag 0xE0 that holds other TLV objects in the
 * order they are added.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Command Template
 */
public class TagMpiVipaTemplateCommand extends AbstractMappedConstructedTlv {
    public static final int TAG = 0xE0;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public TagMpiVipaTemplateCommand() {
        super(TAG_BYTES);
    }

    /**
     * Items are added one by one in argument order; called with no arguments, this matches the
     * empty constructor.
     */
    public TagMpiVipaTemplateCommand(TlvObject... items) {
        super(TAG_BYTES);
        for (TlvObject item : items) {
            addItem(item);
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Command TLV Template E0";
    }
}
