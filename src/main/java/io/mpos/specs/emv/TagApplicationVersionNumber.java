/*
 * Holds the 9F09 version number as exactly two raw bytes supplied by the caller. There is no wrap
 * method, so instances are only built through create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationVersionNumber extends MappedBinaryTlv {

    public static int TAG = Integer.parseInt("9F09", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationVersionNumber(byte first, byte second) {
        // The two arguments become the value in order, first byte and then second, and are shown
        // as hex by getValueAsString.
        super(TAG_BYTES, new byte[]{first, second});
    }

    public static TagApplicationVersionNumber create(byte first, byte second) {
        return new TagApplicationVersionNumber(first, second);
    }

    @Override
    public String getDescription() {
        return "Version number assigned by the payment system for the application";
    }

}
