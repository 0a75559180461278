package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only command asking for the configuration items and their versions.
 */
public final class GetConfigurationCommand extends ApduMessage {

    @Override
    protected final ApduCommand buildCommand() {
        // Header only, with no data field; P1 and P2 are both zero.
        return newCommand((byte) 0xD0, (byte) 0x01, (byte) 0x00, (byte) 0x00);
    }

}
