/*
 * Checks how commands are packed into block frames: a short APDU fits one frame closed by its LRC,
 * and a long payload is split across chained frames whose INF fields join back into the original
 * bytes.
 */
package io.mpos.accessories.miura.messages;

import io.mpos.accessories.miura.messages.apdu.TransactionAbortRequest;
import io.mpos.specs.iso7816.IsoBlockFrame;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FramedCommandTest {

    @Test
    public void shortCommandGoesInOneFrame() {
        byte[] raw = new TransactionAbortRequest().toFrames().serialize();

        // NAD 01, PCB 00, LEN 04, abort APDU, LRC = 01 ^ 00 ^ 04 ^ D0 ^ FF ^ 00 ^ 00 = 2A
        assertArrayEquals(new byte[]{0x01, 0x00, 0x04, (byte) 0xD0, (byte) 0xFF, 0x00, 0x00, 0x2A}, raw);
    }

    @Test
    public void longCommandIsChainedOverFrames() throws Exception {
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }

        // 300 bytes is more than one frame carries, which forces a chain; filling with the index
        // keeps positions distinct until it wraps at 256, so a dropped or reordered byte shows.
        byte[] raw = new FramedCommand((byte) 0x00, payload).serialize();

        // Two frames, each adding NAD, PCB, LEN and LRC: 300 + 8 = 308 bytes.
        assertEquals(300 + 2 * 4, raw.length);
        // 258 is 3 header bytes, 254 INF bytes and 1 LRC, so the first frame carries payload bytes
        // 0 to 253 and the last one the remaining 46.
        IsoBlockFrame first = IsoBlockFrame.deserialize(Arrays.copyOfRange(raw, 0, 258));
        IsoBlockFrame last = IsoBlockFrame.deserialize(Arrays.copyOfRange(raw, 258, raw.length));
        // the chaining bit is set on every frame but the last
        assertEquals(0x01, first.getPcb());
        assertEquals(0x00, last.getPcb());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first.getInf());
        joined.write(last.getInf());
        assertArrayEquals(payload, joined.toByteArray());
    }
}
