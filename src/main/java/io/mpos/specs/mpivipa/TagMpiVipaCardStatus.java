/*
 * Wraps the card status data object, tag 0x48, as a numeric TLV whose value must be exactly two
 * bytes.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * The overall status of the card, a value of fixed length.
 */
public class TagMpiVipaCardStatus extends MappedNumericTlv {
    public static final int TAG = 0x48;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static final int FIXED_LENGTH = 2;

    /**
     * Private, so instances come only from wrap, which enforces both the tag and the fixed length.
     */
    private TagMpiVipaCardStatus(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagMpiVipaCardStatus wrap(PrimitiveTlv primitive) {
        if (!primitive.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        // The length is checked after the tag, so a TLV that is wrong in both ways is reported for
        // its tag.
        if (primitive.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of=" + FIXED_LENGTH);
        }
        return new TagMpiVipaCardStatus(primitive.getValue());
    }

    @Override
    public String getDescription() {
        return "MPI and VIPA Card Status";
    }

}
