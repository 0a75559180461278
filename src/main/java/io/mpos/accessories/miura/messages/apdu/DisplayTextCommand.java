/*
 * Builds the APDU (CLA 0xD2, INS 0x01) that writes text lines to the display, joining them with
 * carriage returns and encoding them as CP1252, or as UTF-8 after setUtf8(true); P1 is 0x01 in
 * compact mode.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class DisplayTextCommand extends ApduMessage {

    private boolean utf8;
    private final String[] lines;
    private final boolean compact;

    /**
     * lines and every element in it must be non-null, because buildCommand reads each line's
     * length.
     */
    public DisplayTextCommand(String[] lines, boolean compact) {
        this.lines = lines;
        this.compact = compact;
    }

    public final void setUtf8(boolean utf8) {
        this.utf8 = utf8;
    }

    @Override
    protected final ApduCommand buildCommand() {
        // compact display takes three lines, normal display four; each line is cut to 21 characters
        final int maxLines = compact ? 3 : 4;
        StringBuilder message = new StringBuilder();
        for (int index = 0; index < lines.length && index < maxLines; index++) {
            String line = lines[index];
            if (line.length() > 21) {
                line = line.substring(0, 21);
            }
            message.append(line);
            // Every kept line, the last included, ends in '\r'; for example, {"Hi", "There"}
            // becomes "Hi\rThere\r".
            message.append('\r');
        }

        String s = message.toString();
        byte[] cp1252bytes = EnDecodeHelper.toWindowsCP1252(s);
        byte[] bytes = utf8 ? EnDecodeHelper.toUtf8(s) : cp1252bytes;

        // P2 0x80 marks UTF-8 text, 0x00 CP1252 text
        return newCommandWithData((byte) 0xD2, (byte) 0x01, compact ? (byte) 0x01 : (byte) 0x00, utf8 ? (byte) 0x80 : (byte) 0x00, bytes);
    }

}
