/*
 * Holds masked track 2 data from a contactless magstripe read under tag 0xDFAE6B, mapped as
 * compressed numeric; fromTlv checks the tag and nothing else.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MaskedTrack2NfcTlv extends MappedCompressedNumericTlv {
    private static int tagNumber = 0xDFAE6B;
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private MaskedTrack2NfcTlv(byte[] value) {
        super(tag, value);
    }

    public static MaskedTrack2NfcTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(tag));
        }
        // Whatever length the reader sent is passed to the constructor without a check.
        return new MaskedTrack2NfcTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Masked track 2 data using NFC magstripe mode";
    }
}
