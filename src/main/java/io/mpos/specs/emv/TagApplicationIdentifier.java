/*
 * Holds the 9F06 application identifier as raw binary of five to sixteen bytes. create enforces
 * that range, and wrap checks the tag and then delegates to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationIdentifier extends MappedBinaryTlv {

    public static int TAG = Integer.parseInt("9F06", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MIN_LENGTH = 5;
    public static int MAX_LENGTH = 16;

    private TagApplicationIdentifier(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationIdentifier create(byte[] value) {
        // Both bounds are inclusive: 5 and 16 bytes pass, while 4 or 17 throw. A null array throws
        // NullPointerException when its length is read.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 5 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationIdentifier(value);
    }

    public static TagApplicationIdentifier wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Going through create means wrapped values face the same length limits as newly built
        // ones.
        return create(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies the application as described in ISO/IEC 7816-5";
    }
}
