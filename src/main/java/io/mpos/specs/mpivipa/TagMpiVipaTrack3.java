/*
 * Represents track 3 equivalent data, tag 0x5F23, as an alphanumeric-special TLV built from a
 * number or from a parsed TLV.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Track 3 Equivalent Data
 */
public class TagMpiVipaTrack3 extends MappedAlphanumericSpecialTlv {
    public static final int TAG = 0x5F23;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Private, so values enter only through create or wrap.
     */
    private TagMpiVipaTrack3(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Integer.toString turns the number into decimal text first, so 7 becomes "7" and -7 becomes
     * "-7". That text is then passed to EnDecodeHelper.toAscii.
     */
    public static TagMpiVipaTrack3 create(int value) {
        return new TagMpiVipaTrack3(EnDecodeHelper.toAscii(Integer.toString(value)));
    }

    /**
     * Only the tag is verified; the value is not checked for length or characters.
     */
    public static TagMpiVipaTrack3 wrap(PrimitiveTlv primitive) {
        if (!primitive.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagMpiVipaTrack3(primitive.getValue());
    }

    @Override
    public String getDescription() {
        return "MPI and VIPA Track 3";
    }
}
