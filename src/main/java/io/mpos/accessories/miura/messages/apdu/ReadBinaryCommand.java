/*
 * Builds an ISO 7816 READ BINARY APDU (CLA 0x00, INS 0xB0) that asks for up to 252 bytes at an
 * offset, and picks a two-byte or a three-byte offset encoding by size.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

public final class ReadBinaryCommand extends ApduMessage {

    private int offset;
    private int length;

    /**
     * An offset may reach 0x7FFFFF, which fits the three-byte form; length must lie from 0 to 252
     * so that it fits the single Le byte.
     */
    public ReadBinaryCommand(int offset, int length) {
        if (offset > 8388607) {
            throw new IllegalArgumentException("offset must be <= 8388607");
        }
        if (length > 252) {
            throw new IllegalArgumentException("length must be <= 252");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length must be >= 0");
        }
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final ApduCommand buildCommand() {
        // For example, offset 300 gives P1 0x01 and P2 0x2C.
        if (offset < 32767) {
            byte p1 = (byte) (offset >> 8);
            byte p2 = (byte) offset;
            byte le = (byte) length;
            return new ApduCommand((byte) 0x00, (byte) 0xB0, p1, p2, le);
        } else {
            // larger offsets: top bit of P1 set, lowest offset byte sent as data
            byte p1 = (byte) (0x80 | ((byte) (offset >> 16)));
            byte p2 = (byte) (offset >> 8);
            byte[] data = {(byte) offset};
            byte le = (byte) length;
            return new ApduCommand((byte) 0x00, (byte) 0xB0, p1, p2, data, le);
        }
    }

}
