/*
 * Models the issuer country code as a numeric TLV with a fixed two-byte value. Only wrap creates
 * instances: it checks the tag, then the value length, and passes the parsed value to the private
 * constructor. TAG, FIXED_LENGTH and TAG_BYTES are final, so they cannot be reassigned.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Indicates the country code of the transaction according to ISO 4217
 */
public class TagIssuerCountryCode extends MappedNumericTlv {

    public static final int TAG = 0x5F28;
    public static final int FIXED_LENGTH = 2;

    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerCountryCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerCountryCode wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // Exactly 2 bytes pass; a 1-byte or 3-byte value throws before any instance is built.
        if(tlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }

        return new TagIssuerCountryCode(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the country code of the transaction according to ISO 4217";
    }
}
