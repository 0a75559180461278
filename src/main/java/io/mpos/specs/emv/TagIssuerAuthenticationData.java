/*
 * Models issuer authentication data as a binary TLV. create caps the value at MAX_LENGTH bytes,
 * and wrap routes parsed TLVs through create after a tag check, so no instance from either factory
 * holds more than 16 bytes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Issuer authentication data
 * Identifier 91
 * Tag size 8-16
 * Data sent to the ICC for online issuer authentication
 */
public class TagIssuerAuthenticationData extends MappedBinaryTlv {

    /**
     * 145 is 0x91.
     */
    public static int TAG = 145;
    public static int MIN_LENGTH = 8;
    public static int MAX_LENGTH = 16;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerAuthenticationData(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerAuthenticationData create(byte[] vaue) {
        // Only this upper bound is tested: a 16-byte value passes and a 17-byte value throws.
        if (vaue.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The authData must not be longer than 16 bytes.");
        }

        return new TagIssuerAuthenticationData(vaue);
    }

    public static TagIssuerAuthenticationData wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Data sent to the ICC for online issuer authentication";
    }
}
