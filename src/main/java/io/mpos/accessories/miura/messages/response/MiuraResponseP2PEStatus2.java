/*
 * Reads the P2PE status byte without throwing on errors and reduces it to two flags, one for the
 * 0x02 bit and one for the 0x04 bit. An error status, marked by the 0x80 bit, sets both flags to
 * ERROR; otherwise each flag is SET or NOT_SET according to its bit.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.P2peStatusTlv;

public class MiuraResponseP2PEStatus2 extends MiuraResponse {

    private int bitTwoStatus;
    private int bitFourStatus;

    private MiuraResponseP2PEStatus2(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();

        P2peStatusTlv p2peStatusTlv = P2peStatusTlv.fromTlv((this.requirePrimitive(P2peStatusTlv.tag)));
        byte P2PE_Status = p2peStatusTlv.getStatus();

        // These defaults are set before the branch, so every path leaves both fields holding a
        // P2peBitStatus constant.
        this.bitTwoStatus = P2peBitStatus.NOT_SET;
        this.bitFourStatus = P2peBitStatus.NOT_SET;

        // Worked values: 0x06 gives both SET, 0x02 gives bitTwo SET and bitFour NOT_SET, and 0x86
        // gives both ERROR regardless of the low bits.
        if ((P2PE_Status & 0x80) == 0x80) {
            // Bytes are not reliable
            this.bitFourStatus = P2peBitStatus.ERROR;
            this.bitTwoStatus = P2peBitStatus.ERROR;
        } else {
            // Status is reliable as is not an error condition
            this.bitFourStatus = P2peBitStatus.NOT_SET;
            this.bitTwoStatus = P2peBitStatus.NOT_SET;

            if ((P2PE_Status & 0x02) == 0x02) {
                this.bitTwoStatus = P2peBitStatus.SET;
            }

            if ((P2PE_Status & 0x04) == 0x04) {
                this.bitFourStatus = P2peBitStatus.SET;
            }
        }
    }

    public static MiuraResponseP2PEStatus2 wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEStatus2(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, P2peStatusTlv.tag};
    }

    public final int getBitFourStatus() {
        return bitFourStatus;
    }

    public final int getBitTwoStatus() {
        return bitTwoStatus;
    }

}
