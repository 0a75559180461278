/*
 * Keeps masked track 2 equivalent data under tag 0xDFAE57 as a binary item; once the tag matches,
 * fromTlv accepts any value length.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MaskedTrack2EquivalentTlv extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFAE57);

    private MaskedTrack2EquivalentTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * MaskedTrack2NfcTlv maps its data as compressed numeric under 0xDFAE6B, while this class maps
     * its data as binary.
     */
    public static MaskedTrack2EquivalentTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new MaskedTrack2EquivalentTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Masked Track2 Equivalent";
    }
}
