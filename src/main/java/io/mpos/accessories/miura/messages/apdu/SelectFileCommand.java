package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class SelectFileCommand extends ApduMessage {

    private final String text;
    private final boolean last;

    public SelectFileCommand(String text, boolean last) {
        this.text = text;
        this.last = last;
    }

    @Override
    protected final ApduCommand buildCommand() {
        // The file name is sent as CP1252; P1 is 0x00 for a download's select and 0x01 for an upload's.
        byte[] bytes = EnDecodeHelper.toWindowsCP1252(text);
        return newCommandWithData((byte) 0x00, (byte) 0xA4, last ? (byte) 0x00 : (byte) 0x01, (byte) 0x00, bytes);
    }

}
