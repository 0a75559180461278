/*
 * Validates a P2PE status reply and turns an error status byte into an exception. The status byte
 * comes from the required P2PE status TLV. When its top bit is clear the constructor returns
 * normally; when the bit is set, a message is chosen by the exact byte value.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.P2peStatusTlv;

public class MiuraResponseP2PEStatus extends MiuraResponse {

    private MiuraResponseP2PEStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();

        P2peStatusTlv p2peStatusTlv = P2peStatusTlv.fromTlv(this.requirePrimitive(P2peStatusTlv.tag));
        byte P2PE_Status = p2peStatusTlv.getStatus();

        // For example, 0x05 has bit 0x80 clear and passes, while 0x90 has it set but matches no
        // case and throws as unknown.
        if ((P2PE_Status & 0x80) == 0x80) {
            // unsuccessful
            switch (P2PE_Status) {
                // The (byte) casts turn these labels into negative byte constants that match the
                // signed status byte; an uncast 0x81 does not fit a byte and would not compile as
                // a case label.
                case (byte) 0x81:
                    throw new MiuraResponseException(this, "P2PE: Root certificate error");
                case (byte) 0x82:
                    throw new MiuraResponseException(this, "P2PE: Product certificate error");
                case (byte) 0x83:
                    throw new MiuraResponseException(this, "P2PE: Terminal certificate error");
                case (byte) 0x84:
                    throw new MiuraResponseException(this, "P2PE: Key signing key error");
                case (byte) 0x85:
                    throw new MiuraResponseException(this, "P2PE: Internal error, contact Miura Systems - this is very bad");
                default:
                    // Unknown error
                    throw new MiuraResponseException(this, "Unknown error");
            }
        }
    }

    public static MiuraResponseP2PEStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEStatus(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, P2peStatusTlv.tag};
    }

}
