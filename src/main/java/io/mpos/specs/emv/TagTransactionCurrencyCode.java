package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Accessor class for the Transaction Currency Code Tag.
 * <p>
 * Tag description:
 * <ul>
 * <li>Indicates the currency code of the transaction according to ISO 4217</li>
 * </ul>
 *
 */
public class TagTransactionCurrencyCode extends MappedNumericTlv {

    /**
     * Two bytes hold the four packed digits of the code produced by encodeValueFixedLength.
     */
    public static int FIXED_LENGTH = 2;

    public static int TAG = 0x5F2A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionCurrencyCode(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionCurrencyCode} with the given value.
     *
     * @param transactionCurrencyCode The value of the currency code as {@link String}.
     * @return The {@link TagTransactionCurrencyCode} tag with the given value.
     * @throws NumberFormatException    If {@code transactionCurrencyCode} has an invalid format.
     * @throws IllegalArgumentException If {@code transactionCurrencyCode} has an invalid format.
     */
    public static TagTransactionCurrencyCode create(final String transactionCurrencyCode) {
        // The string is encoded into exactly FIXED_LENGTH bytes. Its format errors are thrown by
        // the inherited encoder and not checked here.
        byte[] value = encodeValueFixedLength(transactionCurrencyCode, FIXED_LENGTH);
        return new TagTransactionCurrencyCode(value);
    }

    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionCurrencyCode}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionCurrencyCode}.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionCurrencyCode wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // A wrapped value is checked for length only, and its digits are not validated.
        if (tag.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionCurrencyCode(tag.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the currency code of the transaction according to ISO 4217";
    }
}
