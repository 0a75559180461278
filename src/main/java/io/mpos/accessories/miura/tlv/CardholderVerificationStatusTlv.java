/*
 * Holds the one-byte cardholder verification status under tag 0xDF28, built only through fromTlv,
 * which throws IllegalArgumentException for a wrong tag or for any value length other than 1.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CardholderVerificationStatusTlv extends MappedBinaryTlv {
    private static int tagNumber = 0xDF28;
    /**
     * Derived once at class load from tagNumber; fromTlv compares incoming items against this
     * array.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private CardholderVerificationStatusTlv(byte[] value) {
        super(tag, value);
    }

    public static CardholderVerificationStatusTlv fromTlv(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(tag));
        }

        // The value is fetched once, and that same array is both length-checked and passed to the
        // constructor.
        final byte[] value = tlv.getValue();
        if (value.length != 1) {
            throw new IllegalArgumentException("The value must have a length of: 1");
        }
        return new CardholderVerificationStatusTlv(value);
    }

    @Override
    public final String getDescription() {
        return "Cardholder Verification Status";
    }

}
