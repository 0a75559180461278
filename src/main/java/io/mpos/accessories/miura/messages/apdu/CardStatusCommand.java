package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Header-only card status request; P1 is the bit mask of the card events the reader is to report
 * unsolicited.
 */
public final class CardStatusCommand extends ApduMessage {

    private final byte events;

    public CardStatusCommand(byte events) {
        this.events = events;
    }

    @Override
    protected final ApduCommand buildCommand() {
        // The event mask goes out unchanged as P1; P2 is always zero and no data follows.
        return newCommand((byte) 0xD0, (byte) 0x60, events, (byte) 0x00);
    }

}
