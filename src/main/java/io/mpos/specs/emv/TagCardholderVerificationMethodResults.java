/*
 * Models cardholder verification method results as a binary TLV of exactly three bytes. create
 * enforces the length and wrap enforces the tag before delegating to create, so the private
 * constructor only ever receives 3-byte values. The MP_CVM_ byte constants are named codes for
 * callers that read or build those bytes; nothing in this class compares against them.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagCardholderVerificationMethodResults extends MappedBinaryTlv {

    /**
     * 40756 is 0x9F34.
     */
    public static int TAG = 40756;
    public static int LENGTH = 3;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    public static final byte MP_CVM_FAIL = (byte) 0x00;

    public static final byte MP_CVM_PLAINTEXT_OFFLINE_PIN = (byte) 0x01;

    public static final byte MP_CVM_ENCIPHERED_ONLINE_PIN = (byte) 0x02;

    public static final byte MP_CVM_PLAINTEXT_OFFLINE_PIN_AND_SIGNATURE = (byte) 0x03;

    public static final byte MP_CVM_ENCIPHERED_OFFLINE_PIN  = (byte) 0x04;

    public static final byte MP_CVM_ENCIPHERED_OFFLINE_PIN_AND_SIGNATURE = (byte) 0x05;

    public static final byte MP_CVM_SIGNATURE = (byte) 0x1E;

    public static final byte MP_CVM_NO_CMV = (byte) 0x1F;

    /**
     * The only constant here with the high bit set; as a Java byte, 0xBF holds -65, so compare it
     * with byte values and not with an unsigned int read from a stream.
     */
    public static final byte MP_CVM_REMOVE_FAIL_OR_SUCCEEDING_RULE = (byte) 0xBF;


    private TagCardholderVerificationMethodResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderVerificationMethodResults create(byte[] value) {
        if(value.length != LENGTH) {
            throw new IllegalArgumentException("The cardholder verification must be exactly 3 bytes long.");
        }
        return new TagCardholderVerificationMethodResults(value);
    }

    public static TagCardholderVerificationMethodResults wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Cardholder verification tag";
    }
}
