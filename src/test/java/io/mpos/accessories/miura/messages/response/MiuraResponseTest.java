/*
 * Checks how MiuraResponse.parseFrame and the typed wrappers read hand-built reply frames: a
 * configuration list, an unsolicited card status, an online PIN result, and the status words of a
 * numeric entry.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.errors.ErrorType;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.iso7816.IsoBlockFrame;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MiuraResponseTest {

    /**
     * Wraps the hex in a frame with NAD 1 and the given PCB and parses it as the reader's reply.
     * The PCB decides whether the reply counts as unsolicited.
     */
    private static MiuraResponse reply(int pcb, String hex) {
        return MiuraResponse.parseFrame(new IsoBlockFrame((byte) 0x01, (byte) pcb, ByteHelper.fromHexString(hex)));
    }

    @Test
    public void configurationItemsAreReadIntoMap() throws Exception {
        // E1 { ED { DF0D "cfg", DF7F "1-2" } } 90 00
        MiuraResponse response = reply(0x00, "E10EED0CDF0D03636667DF7F03312D32" + "9000");

        MiuraResponseGetConfiguration configuration = MiuraResponseGetConfiguration.wrap(response);

        assertEquals(16, configuration.getSWCode());
        assertEquals(1, configuration.getConfiguration().size());
        assertEquals("1-2", configuration.getConfiguration().get("cfg"));
    }

    @Test
    public void unsolicitedCardStatusIsDecoded() throws Exception {
        // PCB bit 0x40 marks the message unsolicited: E1 { 48 = 03 01, DFAE22 = ";12=" } 90 00
        MiuraUnsolicitedCardStatusChanged status = MiuraUnsolicitedCardStatusChanged.wrap(reply(0x40, "E10C48020301DFAE22043B31323D" + "9000"));

        assertTrue(status.getIccInserted());
        assertTrue(status.getNfcDetected());
        assertTrue(status.getMagstripeDetected());
        assertEquals(";12=", status.getPan());
    }

    @Test(expected = MiuraResponseException.class)
    public void solicitedReplyIsNotTakenForUnsolicitedMessage() throws Exception {
        // PCB 0x00 marks a solicited reply, so wrapping it as an unsolicited message throws.
        MiuraUnsolicitedCardStatusChanged.wrap(reply(0x00, "E10448020100" + "9000"));
    }

    @Test
    public void onlinePinKeepsAMacThatComesWithoutItsKsn() throws Exception {
        // E1 { DFAE04 PIN block, DFAE05 PIN KSN, DFAE06 MAC } 90 00
        MiuraResponseOnlinePIN pin = MiuraResponseOnlinePIN.wrap(reply(0x00, "E112DFAE04021122DFAE05023344DFAE06025566" + "9000"));

        assertEquals("1122", ByteHelper.toHexShortString(pin.getPinBlock()));
        assertEquals("5566", ByteHelper.toHexShortString(pin.getCipherText()));
        // Only the PIN KSN comes with the MAC, so the MAC is still returned as cipher text while
        // the session data stays null.
        assertNull(pin.getSessionData());
    }

    @Test
    public void numericEntryStatusWords() throws Exception {
        // A reply with no data and only the status word 9F41 reads as a cancelled entry.
        assertTrue(MiuraResponseGetNumeric.wrap(reply(0x00, "9F41")).isCancelled());

        // 9F14 is not a cancel but turns into an INTERNAL_INCONSISTENCY error.
        MiuraResponseGetNumeric inconsistent = MiuraResponseGetNumeric.wrap(reply(0x00, "9F14"));
        assertFalse(inconsistent.isCancelled());
        assertEquals(ErrorType.INTERNAL_INCONSISTENCY, inconsistent.getError().getErrorType());

        try {
            MiuraResponseGetNumeric.wrap(reply(0x00, "6A80"));
            throw new AssertionError("an unknown failure must be rejected");
        } catch (MiuraResponseException expected) {
            // any other failure code is not a numeric reply
        }
    }
}
