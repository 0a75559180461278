/*
 * Builds the APDU (CLA 0xDE, INS 0xD2, P1 and P2 zero) whose data is a TagMpiVipaTemplateCommand
 * holding only a terminal identification tag made from the given string.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.emv.TagTerminalIdentification;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

public final class SetTerminalIdCommand extends ApduMessage {

    private final String terminalId;

    public SetTerminalIdCommand(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public final ApduCommand buildCommand() {
        TagTerminalIdentification tid = TagTerminalIdentification.create(terminalId);
        return newCommandWithData((byte) 0xDE, (byte) 0xD2, (byte) 0x00,  (byte) 0x00, new TagMpiVipaTemplateCommand(tid).serialize());
    }

}
