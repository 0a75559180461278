package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Accessor class for the Transaction Currency Exponent tag.
 * <p>
 * Tag description:
 * <ul>
 * <li>Indicates the implied position of the decimal point from the right of the transaction amount represented
 * according to ISO 4217</li>
 * </ul>
 *
 */
public class TagTransactionCurrencyExponent extends MappedNumericTlv {

    public static int TAG = 0x5F36;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * The byte length and the digit length are separate constants: one byte holds one digit,
     * padded by the encoder.
     */
    public static int FIXED_LENGTH_BYTES = 1;
    public static int FIXED_LENGTH_DIGITS = 1;

    private TagTransactionCurrencyExponent(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionCurrencyExponent} with the given value.
     *
     * @param transactionCurrencyExponent The value of the currency exponent as {@link String}.
     * @return The {@link TagTransactionCurrencyExponent} tag with the given value.
     * @throws NumberFormatException    If {@code transactionCurrencyExponent} has an invalid format.
     * @throws IllegalArgumentException If {@code transactionCurrencyExponent} has an invalid format.
     */
    public static TagTransactionCurrencyExponent create(final String transactionCurrencyExponent) {
        // sanity check
        if (transactionCurrencyExponent.length() > FIXED_LENGTH_DIGITS) {
            // An empty string passes this check. Whether it encodes is left to
            // encodeValueFixedLength.
            throw new IllegalArgumentException("Only one digit allowed in currencyExponent");
        }

        // Example: "2" becomes one byte, padded to FIXED_LENGTH_BYTES by the encoder.
        byte[] value = encodeValueFixedLength(transactionCurrencyExponent, FIXED_LENGTH_BYTES);
        return new TagTransactionCurrencyExponent(value);
    }

    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionCurrencyExponent}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionCurrencyExponent}.
     * @throws IllegalArgumentException If the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionCurrencyExponent wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // Only the length is checked. A byte with two nonzero digits is accepted as it stands.
        if (tag.getValue().length != FIXED_LENGTH_BYTES) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH_BYTES);
        }
        return new TagTransactionCurrencyExponent(tag.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the implied position of the decimal point from the right of the transaction amount represented according to ISO 4217";
    }
}
