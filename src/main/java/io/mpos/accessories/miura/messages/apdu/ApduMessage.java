/*
 * Base for command messages: each subclass builds an ISO 7816 ApduCommand in buildCommand, and
 * toFrames serializes it into a FramedCommand whose first argument is byte 0.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.specs.iso7816.ApduCommand;

public abstract class ApduMessage {

    protected static ApduCommand newCommand(byte cla, byte ins, byte p1, byte p2) {
        return new ApduCommand(cla, ins, p1, p2);
    }

    protected static ApduCommand newCommandWithData(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        return new ApduCommand(cla, ins, p1, p2, data);
    }

    /**
     * The command is rebuilt on every call, so a setting changed later, such as
     * DisplayTextCommand's UTF-8 flag, shows up in the next frames.
     */
    public final FramedCommand toFrames(){
        ApduCommand command = buildCommand();
        return new FramedCommand((byte) 0, command.serialize());
    }


    protected abstract ApduCommand buildCommand();

}
