package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Tag 57; the value holds the track 2 data as packed digits with 'D' as separator and an optional
 * F padding nibble, so its hex string reads like the track, e.g. "4111111111111111D2512201F".
 */
public class TagTrack2EquivalentData extends MappedBinaryTlv {

    /**
     * The tag fits in one byte, so TAG_BYTES is the single byte 57.
     */
    public static int TAG = Integer.parseInt("57", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTrack2EquivalentData(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTrack2EquivalentData wrap(PrimitiveTlv primitiveTlv) {
        // A TLV with any other tag is rejected before its value is read.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTrack2EquivalentData(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Contains the data elements of track 2 according to ISO/IEC 7813";
    }
}
