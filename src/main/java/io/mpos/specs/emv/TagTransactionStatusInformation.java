package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Accessor class for the transaction status information tag.
 * <p>
 *
 * Tag description:
 * <ul>
 * <li>Indicates the functions performed in a transaction</li>
 * </ul>
 *
 */
public class TagTransactionStatusInformation extends MappedBinaryTlv {

    /**
     * The value is two status bytes, checked on both create and wrap.
     */
    public static int FIXED_LENGTH = 2;

    public static int TAG = 0x9B;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionStatusInformation(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTransactionStatusInformation} with the given value.
     *
     * @param value The value of the transaction status information.
     * @return A new {@link TagTransactionStatusInformation} object.
     * @throws IllegalArgumentException If the length of {@code value} is not {@link #FIXED_LENGTH} bytes.
     */
    public static TagTransactionStatusInformation create(final byte[] value) {
        if (value.length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionStatusInformation(value);
    }

    /**
     * Wraps an {@link PrimitiveTlv} into a {@link TagTransactionStatusInformation}.
     *
     * @param tlv The {@link PrimitiveTlv} object to be wrapped.
     * @return The wrapped {@link TagTransactionStatusInformation} object.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTransactionStatusInformation wrap(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // This check repeats the one inside create, so removing either one still rejects the wrong
        // length.
        if (tlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return TagTransactionStatusInformation.create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the functions performed in a transaction";
    }
}
