package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Accessor class for the Transaction Sequence Counter Tag.
 * <p>
 *
 * Tag description:
 * <ul>
 * <li>Counter maintained by the terminal that is incremented by one for each transaction</li>
 * </ul>
 *
 */
public class TagTransactionSequenceCounter extends MappedNumericTlv {

    /**
     * Bounds for raw values accepted by wrap. Values built by create(Integer) are always 4 bytes.
     */
    public static int MIN_LENGTH = 2;
    public static int MAX_LENGTH = 4;

    public static int TAG = 0x9F41;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionSequenceCounter(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionSequenceCounter} with the given value
     *
     * @param counterValue The value of the counter. It is BCD-encoded into 4 bytes.
     *
     * @return The {@link TagTransactionSequenceCounter} with the given value.
     */
    public static TagTransactionSequenceCounter create(final Integer counterValue) {
        // Packed into 4 BCD bytes, which is 8 digits. For example, 42 becomes 00 00 00 42. A null
        // counterValue fails on unboxing.
        byte[] value = ByteHelper.intToBCD(counterValue, 4);
        return new TagTransactionSequenceCounter(value);
    }

    /**
     * Returns a new {@link TagTransactionSequenceCounter} with the given value
     *
     * @param counterValue The raw value of the counter.
     *
     * @return The {@link TagTransactionSequenceCounter} with the given value.
     * @throws IllegalArgumentException if the length of {@code counterValue} is less then 2 or greater than 4.
     */
    private static TagTransactionSequenceCounter create(final byte[] counterValue) {
        // The private byte-array create is reached only through wrap, so it validates data read
        // from outside.
        if (counterValue.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The counterValue must be at least 2 bytes long.");
        }
        if (counterValue.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The counterValue must not be longer than 4 bytes.");
        }
        return new TagTransactionSequenceCounter(counterValue);
    }

    /**
     * Wraps a {@link PrimitiveTlv} into a {@link TagTransactionSequenceCounter}.
     *
     * @param tag The {@link PrimitiveTlv} to be wrapped.
     * @return The wrapped {@link TagTransactionSequenceCounter}.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionSequenceCounter wrap(final PrimitiveTlv tag) {
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tag.getValue());
    }


    /**
     * Gets the {@link TagTransactionSequenceCounter}'s counter value.
     *
     * @return The decoded counter value.
     */
    public long getSequenceCounterValue() {
        // The decoded value is cast to long. Its digits are not validated here.
        return (long)this.decodeValue();
    }

    @Override
    public String getDescription() {
        return "Counter maintained by the terminal that is incremented by one for each transaction";
    }
}
