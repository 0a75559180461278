/*
 * Pulls online PIN results out of a validated Miura response. When TLV data is present, a PIN
 * block and its secondary value are required, while MAC data and an SRED KSN are optional. All
 * four fields stay null when the response has no TLV, and the optional ones stay null when their
 * tag is absent.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MacDataTlv;
import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockSecondaryTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockTlv;

public class MiuraResponseOnlinePIN extends MiuraResponse {

    private byte[] pinBlock;
    private byte[] keySerial;
    private byte[] cipherText;
    private byte[] sessionData;

    private MiuraResponseOnlinePIN(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        // the response does not always carry TLV data
        if(this.tlv != null) {
            // These two lookups are unguarded, so a TLV payload lacking either tag fails the wrap.
            OnlinePinBlockTlv onlinePinBlockTlv = OnlinePinBlockTlv.fromTlv(this.requirePrimitive(OnlinePinBlockTlv.tag));
            OnlinePinBlockSecondaryTlv onlinePinBlockSecondaryTlv = OnlinePinBlockSecondaryTlv.fromTlv(this.requirePrimitive(OnlinePinBlockSecondaryTlv.tag));
            pinBlock = onlinePinBlockTlv.getValue();
            // keySerial holds the secondary PIN-block TLV value, not the SRED KSN, which goes to
            // sessionData.
            keySerial = onlinePinBlockSecondaryTlv.getValue();
            // The MAC data and the SRED KSN are each optional.
            try {
                // Each optional lookup has its own try, so a missing MAC tag does not prevent the
                // KSN from being read.
                MacDataTlv macDataTlv = MacDataTlv.fromTlv(this.requirePrimitive(MacDataTlv.tag));
                cipherText = macDataTlv.getValue();
            } catch (MiuraResponseException e) {
                // this TLV is optional
            }
            try {
                SredKsnTlv sredKsnTlv = SredKsnTlv.fromTlv(this.requirePrimitive(SredKsnTlv.tag));
                sessionData = sredKsnTlv.getValue();
            } catch (MiuraResponseException e) {
                // this TLV is optional
            }
        }
    }

    public static MiuraResponseOnlinePIN wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseOnlinePIN(response);
    }

    public final byte[] getPinBlock() {
        return pinBlock;
    }

    public final byte[] getKeySerial() {
        return keySerial;
    }

    public final byte[] getCipherText() {
        return cipherText;
    }

    public final byte[] getSessionData() {
        return sessionData;
    }

}
