/*
 * Carries numeric data as alphanumeric-special text. It is created either from a received TLV item
 * whose tag fromTlv checks, or from a Java string that fromString encodes to ASCII bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public final class NumericDataTlv extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14656008);

    private NumericDataTlv(byte[] value) {
        super(tag, value);
    }

    public static NumericDataTlv fromTlv(final PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new NumericDataTlv(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    public static NumericDataTlv fromString(String value) {
        // No digit check happens here, so any string is accepted; for example "1234" becomes four
        // ASCII bytes.
        return new NumericDataTlv(EnDecodeHelper.toAscii(value));
    }

    @Override
    public final String getDescription() {
        return "MIURA Numeric Data";
    }
}
