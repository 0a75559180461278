package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only command that aborts the running transaction or prompt.
 */
public final class TransactionAbortRequest extends ApduMessage {

    @Override
    protected final ApduCommand buildCommand() {
        // Header only, with no data; both parameters are always zero.
        return newCommand((byte) 0xD0, (byte) 0xFF, (byte) 0x00, (byte) 0x00);
    }

}
