/*
 * Splits a command payload into frames of at most MAX_INF bytes each. Each frame is built by
 * IsoBlockFrame, and the frames are written back to back into one byte array.
 */
package io.mpos.accessories.miura.messages;

import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A serialized command ready for the link: its bytes are sent inside ISO 7816 block frames (NAD,
 * PCB, LEN, INF, LRC). Payloads longer than one frame are split into chained frames whose PCB has
 * the chaining bit set, as the reader's replies are joined again by MpiVipaChainedMessageReader.
 */
public final class FramedCommand {

    /** Node address of the reader. */
    static final byte NAD = 0x01;
    static final byte PCB_CHAINED = 0x01;
    /** Largest information field one frame carries. */
    static final int MAX_INF = 254;

    private final byte pcb;
    private final byte[] payload;

    public FramedCommand(byte pcb, byte[] payload) {
        this.pcb = pcb;
        this.payload = payload;
    }

    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 4);
        int offset = 0;
        // A do-while loop, so an empty payload still yields one frame with an empty INF and the
        // unmodified pcb.
        do {
            int end = Math.min(offset + MAX_INF, payload.length);
            boolean last = end == payload.length;
            // For a 300-byte payload, the first frame carries 254 bytes with PCB_CHAINED ORed into
            // pcb, and the second carries 46 bytes with the given pcb.
            byte framePcb = last ? pcb : (byte) (pcb | PCB_CHAINED);
            byte[] frame = new IsoBlockFrame(NAD, framePcb, Arrays.copyOfRange(payload, offset, end)).serialize();
            out.write(frame, 0, frame.length);
            offset = end;
        } while (offset < payload.length);
        return out.toByteArray();
    }
}
