/*
 * Serialises Miura APDU command objects through buildCommand and compares the bytes with
 * hand-built hex. The cases cover offset encoding in the read and stream commands, cutting and
 * ending of display lines, and whether constructor values reach the APDU.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalIdentification;
import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ApduCommandsTest {

    private static byte[] apdu(ApduMessage message) {
        return message.buildCommand().serialize();
    }

    @Test
    public void readBinaryUsesShortAndExtendedOffsets() {
        // A 16-bit offset splits into P1 12 and P2 34, followed by the length 16 as 10.
        assertArrayEquals(ByteHelper.fromHexString("00B0123410"), apdu(new ReadBinaryCommand(0x1234, 16)));
        // beyond 15 bits the top of the offset goes into P1 with bit 8 set and the low byte into
        // the data
        assertArrayEquals(ByteHelper.fromHexString("00B08123014510"), apdu(new ReadBinaryCommand(0x012345, 16)));
    }

    @Test
    public void streamHeaderCarriesOffsetLengthAndMaxResponse() {
        // Lc 16 is 22 bytes: the E0 template of length 14 holds offset 0x100 and length 0x80 in
        // three bytes each, and the maximum response 2550 as 09F6 in two.
        byte[] expected = ByteHelper.fromHexString("00D70100" + "16"
                + "E014" + "DFA30103000100" + "DFA30203000080" + "DFA3030209F6");

        assertArrayEquals(expected, apdu(new StreamBinaryCommand(0x100, 0x80, 2550, true)));
    }

    @Test
    public void displayTextCutsLinesAndFlagsUtf8() {
        DisplayTextCommand command = new DisplayTextCommand(new String[]{"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "b", "c", "d", "e"}, false);
        command.setUtf8(true);
        byte[] raw = apdu(command);

        // Only the four header bytes are compared here, with 80 as the fourth once setUtf8(true)
        // is called.
        assertArrayEquals(ByteHelper.fromHexString("D2010080"), Arrays.copyOf(raw, 4));
        // four lines of which the first is cut to 21 characters, each ended by CR
        assertEquals("ABCDEFGHIJKLMNOPQRSTU\rb\rc\rd\r", new String(raw, 5, raw[4]));
    }

    @Test
    public void constructorArgumentsReachTheCommand() {
        assertArrayEquals(ByteHelper.fromHexString("D0610000"), apdu(new KeyboardStatusCommand(false)));

        // Only the INS and the presence of a terminal id TLV are checked; the TLV is parsed from
        // byte 5 on, after CLA, INS, P1, P2 and Lc.
        byte[] raw = apdu(new PaymentCommand("0100", false, null, null, new Date(), false, false, "12345678", TransactionMode2.NFC, false));
        assertEquals((byte) 0xC1, raw[1]);
        ConstructedTlv params = (ConstructedTlv) TlvObject.deserialize(Arrays.copyOfRange(raw, 5, raw.length));
        PrimitiveTlv terminalId = TLVHelper.findFirstPrimitiveItemInArray(TagTerminalIdentification.TAG_BYTES, params.getItems());
        assertNotNull(terminalId);
    }
}
