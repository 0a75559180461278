/*
 * Holds a masked PAN under tag 0xDFAE5A as compressed numeric data, built only through fromTlv,
 * which throws IllegalArgumentException for a mismatched tag.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MaskedPanTlv extends MappedCompressedNumericTlv {
    private static int tagNumber = 0xDFAE5A;
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private MaskedPanTlv(byte[] value) {
        super(tag, value);
    }

    public static MaskedPanTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(tag));
        }
        // No length check is made here, so PANs of any length are passed on to the constructor.
        return new MaskedPanTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Masked PAN";
    }
}
