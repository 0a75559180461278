/*
 * Sends header CLA 0xD0, INS 0x61, with P1 0x01 to enable or 0x00 to disable and P2 fixed at 0x00.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only command; P1 carries the enabled state.
 */
public final class KeyboardStatusCommand extends ApduMessage {

    private final boolean enabled;

    public KeyboardStatusCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected final ApduCommand buildCommand() {
        return newCommand((byte) 0xD0, (byte) 0x61, enabled ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }

}
