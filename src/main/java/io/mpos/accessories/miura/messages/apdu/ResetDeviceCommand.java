/*
 * Builds header CLA 0xD0, INS 0x00, with P1 from the flag and P2 fixed at 0x00. No data follows,
 * so every instance with the same flag sends identical bytes.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only command; P1 is 0x01 when the flag is set.
 */
public final class ResetDeviceCommand extends ApduMessage {

    private final boolean flag;

    public ResetDeviceCommand(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected final ApduCommand buildCommand() {
        return newCommand((byte) 0xD0, (byte) 0x00, flag ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }

}
