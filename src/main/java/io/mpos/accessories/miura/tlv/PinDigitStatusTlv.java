/*
 * Wraps a one-byte PIN digit status read from a TLV item; fromTlv checks the tag first and then
 * the length, and each failure throws IllegalArgumentException with its own message.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class PinDigitStatusTlv extends MappedNumericTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14655745);

    private PinDigitStatusTlv(byte[] value) {
        super(tag, value);
    }

    public static PinDigitStatusTlv fromTlv(final PrimitiveTlv tlv) {
        // An item with the right tag but an empty or longer value fails at the length check, not
        // at the tag check.
        if (tlv.hasThisTag(tag)) {

            if (tlv.getValue().length == 1) {
                return new PinDigitStatusTlv(tlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of=1");
            }
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public final String getDescription() {
        return "MIURA PIN Digit Status";
    }
}
