/*
 * Builds a header-only APDU with CLA 0xDE like GetEmvKernelHashCommand, differing in INS 0xC2 and
 * P1 0x01.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Command with no data; all four header bytes are fixed.
 */
public final class GetContactlessKernelHashCommand extends ApduMessage {

    @Override
    protected final ApduCommand buildCommand() {
        return newCommand((byte) 0xDE, (byte) 0xC2, (byte) 0x01, (byte) 0x00);
    }

}
