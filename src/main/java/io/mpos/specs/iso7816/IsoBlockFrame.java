/*
 * Builds, parses and encodes a block frame laid out as NAD, PCB, LEN, INF, LRC, where LRC is the
 * XOR of every preceding byte. The public constructor validates INF and derives LEN and LRC.
 * deserialize checks LEN against the raw size and compares the received LRC with one recomputed by
 * that constructor. createUnsafeIsoBlockFrame skips all validation and leaves LEN and LRC at zero,
 * and serialize writes whatever the fields hold.
 */
package io.mpos.specs.iso7816;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;

public class IsoBlockFrame {

    private byte nad;
    private byte pcb;
    private byte len;
    private byte[] inf;
    private byte lrc;

    public IsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        super();

        if(inf == null) {
            throw new IllegalArgumentException("The INF field must not be null!");
        }

        if(inf.length > 255) {
            throw new IllegalArgumentException("The INF field is too long. It is expected to be less than 256 bytes long.");
        }

        this.nad = nad;
        this.pcb = pcb;
        this.len = (byte)inf.length;
        this.inf = inf;
        // computeLrc reads len and inf, so it must run after both are assigned.
        this.lrc = computeLrc();
    }

    private IsoBlockFrame(byte nad, byte pcb, byte[] inf, boolean unsafe) {
        super();

        // A null INF becomes an empty array, and no length limit is applied. len and lrc stay 0
        // whatever INF holds, so serialize writes them as 0.
        byte[] _inf = inf == null ? new byte[0] : inf;

        this.nad = nad;
        this.pcb = pcb;
        this.len = 0;
        this.inf = _inf;
        this.lrc = 0;
    }

    /**
     * Example: NAD 0x00, PCB 0x00 and INF {0x01, 0x02} give LEN 0x02 and LRC 0x02 ^ 0x01 ^ 0x02 =
     * 0x01.
     */
    private byte computeLrc() {
        byte val = 0;
        val = (byte)(val ^ this.nad);
        val = (byte)(val ^ this.pcb);
        val = (byte)(val ^ this.len);

        for(int i=0; i<this.inf.length; i++) {
            val = (byte)(val ^ this.inf[i]);
        }

        return val;
    }

    public static IsoBlockFrame createUnsafeIsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        return new IsoBlockFrame(nad, pcb, inf, true);
    }

    public static IsoBlockFrame deserialize(byte[] raw) {
        // Four bytes is the smallest frame: NAD, PCB, LEN and LRC around an empty INF.
        if(raw.length < 4) {
            throw new IllegalArgumentException("The raw array is not long enough.");
        }

        // Parse!
        final byte nad = raw[0];
        final byte pcb = raw[1];
        final int len = ByteHelper.signedByteToUnsigned(raw[2]);
        // LEN must account for exactly the bytes between the three header bytes and the trailing
        // LRC; a 6-byte array, for example, needs LEN 2.
        if(raw.length != 4 + len) {
            throw new IllegalArgumentException("The LEN field information is not correct. Got " +
                    raw.length + " bytes in total, but the LEN field is " + len + "(+4)");
        }

        final byte[] inf = new byte[len];
        System.arraycopy(raw, 3, inf, 0, inf.length);

        final byte lrcReceived = raw[raw.length-1];

        // The frame is rebuilt through the validating constructor, so its LRC is computed fresh
        // from the parsed fields before the comparison.
        final IsoBlockFrame frame = new IsoBlockFrame(nad, pcb, inf);
        final byte lrcComputed = frame.getLrc();

        if(lrcReceived != lrcComputed) {
            throw new IllegalArgumentException("The LRC field is not correct!" +
                    lrcReceived + "!=" + lrcComputed);
        }

        return frame;
    }

    public byte[] getInf() {
        return inf;
    }

    public byte getLen() {
        return len;
    }

    public byte getLrc() {
        return lrc;
    }

    public byte getNad() {
        return nad;
    }

    public byte getPcb() {
        return pcb;
    }

    public byte[] serialize() {
        // Sized from the actual INF length rather than len; the two differ for unsafe frames.
        ByteBuffer buff = ByteBuffer.allocate(4 + inf.length);
        buff.put(this.nad);
        buff.put(this.pcb);
        buff.put(this.len);
        buff.put(this.inf);
        buff.put(this.lrc);
        return buff.array();
    }

    @Override
    public String toString() {
        return "IsoBlockFrame{" +
                "nad=" + ByteHelper.toHexString(nad) +
                ", pcb=" + ByteHelper.toHexString(pcb) +
                ", len=" + ByteHelper.toHexString(len) +
                ", inf=" + ByteHelper.toHexString(inf) +
                ", lrc=" + ByteHelper.toHexString(lrc) +
                '}';
    }
}
