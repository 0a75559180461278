/*
 * Represents the decision TLV, tag 0xC0, as binary data built either from a boolean or from raw
 * bytes.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Terminal’s Decision
 */
public class TagMpiVipaDecision extends MappedBinaryTlv {
    public static final int TAG = 0xC0;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static final byte[] DECISION_FALSE = new byte[]{0x00};
    public static final byte[] DECISION_TRUE = new byte[]{0x01};

    /**
     * true maps to the single byte 0x01 and false to the single byte 0x00.
     */
    public TagMpiVipaDecision(boolean decision) {
        super(TAG_BYTES, decision ? DECISION_TRUE : DECISION_FALSE);
    }

    public TagMpiVipaDecision(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Only the tag is checked; the value is taken as is, whatever its length or content, so it may
     * be neither DECISION_TRUE nor DECISION_FALSE.
     */
    public static TagMpiVipaDecision wrap(PrimitiveTlv primitive) {
        if (!primitive.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagMpiVipaDecision(primitive.getValue());
    }

    @Override
    public String getDescription() {
        return "MIURA and VIPA DECISION";
    }
}
