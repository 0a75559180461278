package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Accessor class for the Transaction Time Tag.
 * <p>
 * Tag description:
 * <ul>
 * <li>Local time that the transaction was authorised</li>
 * </ul>
 *
 */
public class TagTransactionTime extends MappedNumericTlv {

    public static int TAG = 0x9F21;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;
    /**
     * This is a shared SimpleDateFormat, which is not thread-safe. HH is the 24-hour clock, and
     * formatting uses the JVM default time zone.
     */
    public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    private TagTransactionTime(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionTime} with the given value.
     *
     * @param transactionTime The time of the transaction as a {@link String} in the format HHMMSS.
     * @return The {@link TagTransactionTime} tag with the given time as value.
     * @throws NumberFormatException    If {@code transactionTime} has an invalid format.
     * @throws IllegalArgumentException If {@code transactionTime} has an invalid format.
     */
    public static TagTransactionTime create(final String transactionTime) {
        // Six digits HHmmss pack into three bytes. For example, "134502" becomes 0x13 0x45 0x02.
        if (transactionTime.length() != 6) {
            throw new IllegalArgumentException("The time string must have a length of 6");
        }
        // The digits are packed as written, with no range check on the hours, minutes or seconds.
        byte[] rawValue = EnDecodeHelper.toHex(transactionTime);
        return new TagTransactionTime(rawValue);
    }

    /**
     * Returns a new {@link TagTransactionTime} with the given value.
     *
     * @param transactionTime The time of the transaction as a {@link Date}.
     * @return The {@link TagTransactionTime} tag with the given time as value.
     */
    public static TagTransactionTime create(final Date transactionTime) {
        synchronized (TIME_FORMAT) {
            return create(TIME_FORMAT.format(transactionTime));
        }
    }

    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionTime}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionTime}.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionTime wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if (tag.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionTime(tag.getValue());
    }


    /**
     * Provides access to the hour-part of the time
     *
     * @return The hour-part of the time.
     */
    public int getHH() {
        // The getters assume a three-byte value. Both construction paths ensure this.
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[0]});
    }

    /**
     * Provides access to the minute-part of the time
     *
     * @return The minute-part of the time.
     */
    public int getMM() {
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[1]});
    }

    /**
     * Provides access to the seconds-part of the time
     *
     * @return The seconds-part of the time.
     */
    public int getSS() {
        return (int)EnDecodeHelper.decodeBCD(new byte[] {this.value[2]});
    }

    @Override
    public String getDescription() {
        return "Local time that the transaction was authorised";
    }
}
