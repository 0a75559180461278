/*
 * Checks ISO 7816 APDUs: a response splits into data and the trailing two-byte status word and
 * serializes back, status words fall into classes, and a command writes Lc with data and Le only
 * when given.
 */
package io.mpos.specs.iso7816;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ApduResponseTest {

    @Test
    public void trailingTwoBytesAreTheStatusWord() {
        // The last two bytes, 90 00, are the status word; everything before them is data.
        byte[] raw = {0x01, 0x02, (byte) 0x90, 0x00};
        ApduResponse response = ApduResponse.deserialize(raw);

        assertArrayEquals(new byte[]{0x01, 0x02}, response.getData());
        assertEquals((byte) 0x90, response.getSw1());
        assertEquals(ApduResponse.CODE_NORMAL_PROCESSING, response.getSWCode());
        assertArrayEquals(raw, response.serialize());
    }

    @Test
    public void statusWordsAreClassified() {
        // SW1 0x61 is classed as normal processing just like 90 00.
        assertEquals(ApduResponse.CODE_NORMAL_PROCESSING, sw(0x61, 0x10));
        assertEquals(ApduResponse.CODE_WARNING_PROCESSING, sw(0x63, 0xC2));
        assertEquals(ApduResponse.CODE_EXECUTION_ERROR, sw(0x65, 0x81));
        assertEquals(ApduResponse.CODE_CHECKING_ERROR, sw(0x6A, 0x82));
        assertEquals(ApduResponse.CODE_CHECKING_ERROR, sw(0x67, 0x00));
        // Only 67 00 is a wrong length; other 67 XX count as execution errors.
        assertEquals(ApduResponse.CODE_EXECUTION_ERROR, sw(0x67, 0x01));
    }

    @Test(expected = IllegalArgumentException.class)
    public void responseWithoutStatusWordIsRejected() {
        // A single byte cannot hold the two status bytes, so deserializing throws.
        ApduResponse.deserialize(new byte[]{(byte) 0x90});
    }

    @Test
    public void commandSerializesLcAndLeOnlyWhenSet() {
        byte[] aid = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x04};
        // With data and no Le, the four header bytes are followed by Lc 05 and the five data
        // bytes, and nothing after them.
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xA0, 0x00, 0x00, 0x00, 0x04},
                new ApduCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aid).serialize());
        // With Le and no data, the header is followed by Le 0x10 alone and no Lc.
        assertArrayEquals(new byte[]{0x00, (byte) 0xB2, 0x01, 0x0C, 0x10},
                new ApduCommand((byte) 0x00, (byte) 0xB2, (byte) 0x01, (byte) 0x0C, (byte) 0x10).serialize());
    }

    /**
     * Builds a response with no data, only the status word, and returns its class.
     */
    private static int sw(int sw1, int sw2) {
        return new ApduResponse((byte) sw1, (byte) sw2).getSWCode();
    }
}
