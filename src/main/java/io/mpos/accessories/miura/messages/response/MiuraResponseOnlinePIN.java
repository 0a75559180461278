package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MacDataTlv;
import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockSecondaryTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockTlv;

/**
 * Online PIN response; the first two blocks are required when TLV data exists, and the last two
 * are optional.
 */
public class MiuraResponseOnlinePIN extends MiuraResponse {

    private byte[] primaryBytes;
    private byte[] secondaryBytes;
    private byte[] tertiaryBytes;
    private byte[] quaternaryBytes;

    private MiuraResponseOnlinePIN(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        // the response does not always carry TLV data
        if(this.tlv != null) {
            OnlinePinBlockTlv onlinePinBlockTlv = OnlinePinBlockTlv.fromTlv(this.requirePrimitive(OnlinePinBlockTlv.tag));
            OnlinePinBlockSecondaryTlv onlinePinBlockSecondaryTlv = OnlinePinBlockSecondaryTlv.fromTlv(this.requirePrimitive(OnlinePinBlockSecondaryTlv.tag));
            primaryBytes = onlinePinBlockTlv.getValue();
            secondaryBytes = onlinePinBlockSecondaryTlv.getValue();
            // The MAC and cardholder name are read together, so a missing cardholder name also
            // leaves tertiaryBytes null.
            try {
                MacDataTlv macDataTlv = MacDataTlv.fromTlv(this.requirePrimitive(MacDataTlv.tag));
                SredKsnTlv miuraCardholderNameTags = SredKsnTlv.fromTlv(this.requirePrimitive(SredKsnTlv.tag));
                tertiaryBytes = macDataTlv.getValue();
                quaternaryBytes = miuraCardholderNameTags.getValue();
            } catch (MiuraResponseException e) {
                // these TLVs are optional
            }
        }
    }

    public static MiuraResponseOnlinePIN wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseOnlinePIN(response);
    }

    public final byte[] getPrimaryBytes() {
        return primaryBytes;
    }

    public final byte[] getSecondaryBytes() {
        return secondaryBytes;
    }

    public final byte[] getTertiaryBytes() {
        return tertiaryBytes;
    }

    public final byte[] getQuaternaryBytes() {
        return quaternaryBytes;
    }

}
