package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Accessor class for the Transaction Date Tag.
 * <p>
 *
 * Tag description:
 * <ul>
 * <li>Local date that the transaction was authorised</li>
 * </ul>
 *
 */
public class TagTransactionDate extends MappedNumericTlv {

    public static int FIXED_LENGTH = 3;
    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used by
     * create(Date). It formats in the JVM default time zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    public static int TAG = 0x9A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionDate(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionDate} with the given value.
     *
     *
     * @param transactionDate The date of the transaction as a 6-digit {@link String} in the format YYMMDD.
     * @return The {@link TagTransactionDate} tag with the given date as value.
     * @throws NumberFormatException    If {@code transactionDate} has an invalid format.
     * @throws IllegalArgumentException If {@code transactionDate} has an invalid format.
     */
    public static TagTransactionDate create(final String transactionDate) {
        // Six digits pack into three bytes, two digits per byte. For example, "240315" becomes
        // 0x24 0x03 0x15.
        if (transactionDate.length() != 6) {
            throw new IllegalArgumentException("The date string must have a length of 6");
        }
        // The string is packed as hex nibbles, with no check that it is a valid calendar date.
        byte[] rawValue = EnDecodeHelper.toHex(transactionDate);
        return new TagTransactionDate(rawValue);
    }

    /**
     * Returns a new {@link TagTransactionDate} with the given value.
     *
     * @param transactionDate The date of the transaction as a {@link Date}.
     * @return The {@link TagTransactionDate} tag with the given date as value.
     */
    public static TagTransactionDate create(final Date transactionDate) {
        // Formats as yyMMdd, so only the last two digits of the year are kept.
        synchronized (DATE_FORMAT) {
            return create(DATE_FORMAT.format(transactionDate));
        }
    }


    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionDate}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionDate}.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionDate wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if (tag.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionDate(tag.getValue());
    }


    /**
     * Provides access to the year-part of the date
     *
     * @return The year-part of the date.
     */
    public int getYY() {
        // Each getter decodes a single packed byte, so it returns 0 to 99. For 0x24 it returns 24.
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[0]});
    }

    /**
     * Provides access to the month-part of the date
     *
     * @return The month-part of the date.
     */
    public int getMM() {
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[1]});
    }

    /**
     * Provides access to the day-part of the date
     *
     * @return The day-part of the date.
     */
    public int getDD() {
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[2]});
    }

    @Override
    public String getDescription() {
        return "Local date that the transaction was authorised";
    }
}
