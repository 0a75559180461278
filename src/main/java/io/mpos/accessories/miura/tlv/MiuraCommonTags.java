package io.mpos.accessories.miura.tlv;

import io.mpos.specs.helper.ByteHelper;

/**
 * The template that encloses the data of a reply from the reader.
 */
public final class MiuraCommonTags {
    /**
     * Only the tag constant is held; the class is never instantiated.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xE1);

    private MiuraCommonTags() {
    }
}
