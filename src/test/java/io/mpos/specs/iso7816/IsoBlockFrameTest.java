/*
 * Checks the block frame of node address, PCB, length, information field and a one-byte XOR
 * checksum, and IsoBlockFrameReader, which collects frames from bytes that arrive in arbitrary
 * pieces. Serialization fills in the length and checksum, deserialization verifies the checksum,
 * and the reader holds partial bytes until a whole frame is present, then hands frames out one at
 * a time in arrival order.
 */
package io.mpos.specs.iso7816;

import io.mpos.specs.helper.IsoBlockFrameReader;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IsoBlockFrameTest {

    private static final byte[] INF = {(byte) 0xD0, 0x01, 0x00, 0x00};

    @Test
    public void frameCarriesLengthAndXorChecksum() {
        // The length byte 04 is taken from the four-byte information field rather than passed in.
        byte[] raw = new IsoBlockFrame((byte) 0x01, (byte) 0x40, INF).serialize();

        // LRC = 01 ^ 40 ^ 04 ^ D0 ^ 01 = 0x94
        assertArrayEquals(new byte[]{0x01, 0x40, 0x04, (byte) 0xD0, 0x01, 0x00, 0x00, (byte) 0x94}, raw);
        assertArrayEquals(INF, IsoBlockFrame.deserialize(raw).getInf());
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrongChecksumIsRejected() {
        byte[] raw = new IsoBlockFrame((byte) 0x01, (byte) 0x40, INF).serialize();
        // Flipping the lowest bit of the checksum byte makes it disagree with the XOR of the other
        // bytes.
        raw[raw.length - 1] ^= 0x01;
        IsoBlockFrame.deserialize(raw);
    }

    @Test
    public void readerJoinsSplitFramesAndSeparatesPackedOnes() {
        // The two frames differ in PCB and length, so the test can tell which one the reader
        // returns first.
        byte[] first = new IsoBlockFrame((byte) 0x01, (byte) 0x00, INF).serialize();
        byte[] second = new IsoBlockFrame((byte) 0x01, (byte) 0x40, new byte[]{0x12}).serialize();
        byte[] stream = new byte[first.length + second.length];
        System.arraycopy(first, 0, stream, 0, first.length);
        System.arraycopy(second, 0, stream, first.length, second.length);

        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        // Two bytes hold no length-complete frame yet, so the reader must keep them and report no
        // frame.
        reader.process(Arrays.copyOfRange(stream, 0, 2));
        assertFalse(reader.hasCompleteFrame());
        // The rest of the stream completes the first frame and carries the whole second one, so
        // the reader must split by the length field.
        reader.process(Arrays.copyOfRange(stream, 2, stream.length));

        assertArrayEquals(INF, reader.getNextFrame().getInf());
        assertTrue(reader.hasCompleteFrame());
        // Once the first frame is taken, the second is still queued and is identified by its PCB
        // 0x40.
        assertEquals((byte) 0x40, reader.getNextFrame().getPcb());
        assertFalse(reader.hasCompleteFrame());
    }
}
