package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Accessor class for the terminal verification results tag.<br>
 * <br>
 * Tag description:<br>
 * <ul>
 * <li>Indicates the status of the different functions as seen from the terminal</li>
 * </ul>
 *
 */
public class TagTerminalVerificationResults extends MappedBinaryTlv {

    /**
     * The value length in bytes that both create and wrap enforce. It is a public static field
     * that is not final, so changing it at runtime also changes what they accept.
     */
    public static int FIXED_LENGTH = 5;

    public static int TAG = 0x95;
    /**
     * The tag number is stored without leading zero bytes, so 0x95 becomes the single byte 0x95.
     * hasThisTag is compared against this array.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTerminalVerificationResults(final byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Returns a new {@link TagTerminalVerificationResults} object with the given value.
     *
     * @param value The value of the terminal verification results.
     * @return A new {@link TagTerminalVerificationResults} object.
     * @throws IllegalArgumentException If the length of {@code value} is not {@link #FIXED_LENGTH} bytes.
     */
    public static TagTerminalVerificationResults create(final byte[] value) {
        // This check runs before construction, so every instance holds exactly five bytes. A null
        // value fails here with a NullPointerException.
        if (value.length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTerminalVerificationResults(value);
    }

    /**
     * Wraps an {@link PrimitiveTlv} into a {@link TagTerminalVerificationResults}.
     *
     * @param tlv The {@link PrimitiveTlv} object to be wrapped.
     * @return The wrapped {@link TagTerminalVerificationResults} object.
     * @throws IllegalArgumentException if the wrong {@link PrimitiveTlv} tag is supplied.
     */
    public static TagTerminalVerificationResults wrap(final PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        // Goes through create so that the length check also applies to wrapped data.
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Status of the different functions as seen from the terminal";
    }
}
