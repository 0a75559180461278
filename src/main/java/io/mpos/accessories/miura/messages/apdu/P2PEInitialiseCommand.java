/*
 * Header-only command under CLA 0xEE with INS 0xE1, between the status and import commands, which
 * use 0xE0 and 0xE2.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only command; all four header bytes are fixed.
 */
public final class P2PEInitialiseCommand extends ApduMessage {

    @Override
    protected final ApduCommand buildCommand() {
        return newCommand((byte) 0xEE, (byte) 0xE1, (byte) 0x00, (byte) 0x00);
    }

}
