/*
 * Holds the tag 50 label as ASCII text, special characters included, of one to sixteen bytes.
 * create enforces that range, and wrap checks the tag and then delegates to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationLabel extends MappedAlphanumericSpecialTlv {

    public static int TAG = Integer.parseInt("50", 16);
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MIN_LENGTH = 1;
    public static int MAX_LENGTH = 16;

    private TagApplicationLabel(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationLabel create(byte[] value) {
        // An empty array is refused, so getValueAsString never reaches its empty-value branch for
        // this tag; 17 or more bytes also throw.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 1 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationLabel(value);
    }

    public static TagApplicationLabel wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Wrapped values share the create length limits, so both entry points accept the same
        // range of sizes.
        return create(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Mnemonic associated with the AID according to ISO/IEC 7816-5";
    }
}
