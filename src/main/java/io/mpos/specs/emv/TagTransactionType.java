package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Accessor class for the Transaction Type tag.
 * <p>
 *
 * Tag description:
 * <ul>
 * <li>Indicates the type of financial transaction, represented by the first two digits of the ISO 8583:1987 Processing Code. The actual values to be used for the Transaction Type data element are defined by the relevant payment system</li>
 * </ul>
 *
 */
public class TagTransactionType extends MappedNumericTlv {

    /**
     * Two digits fit in one packed byte. For example, "20" becomes 0x20.
     */
    public static int FIXED_LENGTH_DIGITS = 2;
    public static int FIXED_LENGTH_BYTES = 1;

    public static int TAG = 0x9C;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    /**
     * The type codes are compared as strings against the hex rendering of the value byte.
     */
    public static final String TYPE_PURCHASE = "00";
    public static final String TYPE_REFUND = "20";

    private TagTransactionType(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionType} with the given value.
     *
     * @param transactionType The type of the transaction as {@link String}.
     * @return The {@link TagTransactionType} tag with the given type as value.
     * @throws NumberFormatException    If {@code transactionType} has an invalid format.
     * @throws IllegalArgumentException If {@code transactionType} has an invalid format.
     */
    public static TagTransactionType create(final String transactionType) {
        // sanity check
        if (transactionType.length() > FIXED_LENGTH_DIGITS) {
            throw new IllegalArgumentException("Only two digits allowed in transactionType");
        }

        // A one-digit input is padded by the encoder to the single byte.
        byte[] rawType = encodeValueFixedLength(transactionType, FIXED_LENGTH_BYTES);
        return new TagTransactionType(rawType);
    }

    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionType}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionType}.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionType wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if (tag.getValue().length != FIXED_LENGTH_BYTES) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH_BYTES);
        }
        return new TagTransactionType(tag.getValue());
    }


    /**
     * Returns {@code true} if this is a purchase transaction.
     *
     * @return {@code true}, if this is a purchase transaction.
     */
    public boolean isPurchase() {
        // The comparison relies on fromHex giving two characters in the same form as the
        // constants. Byte 0x00 gives "00".
        return (EnDecodeHelper.fromHex(this.getValue())).equals(TagTransactionType.TYPE_PURCHASE);
    }

    /**
     * Returns {@code true} if this is a refund transaction.
     *
     * @return {@code true}, if this is a refund transaction.
     */
    public boolean isRefund() {
        // Byte 0x20 gives "20". Any other code makes both isPurchase and isRefund return false.
        return (EnDecodeHelper.fromHex(this.getValue())).equals(TagTransactionType.TYPE_REFUND);
    }

    @Override
    public String getDescription() {
        return "Indicates the type of financial transaction, represented by the first two digits of the ISO 8583:1987 Processing Code. The actual values to be used for the Transaction Type data element are defined by the relevant payment system";
    }
}
