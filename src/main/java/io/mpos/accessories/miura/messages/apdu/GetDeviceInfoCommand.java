/*
 * Builds a header-only APDU under CLA 0xD0, the class also used by ResetDeviceCommand and
 * KeyboardStatusCommand.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Command with no data; all four header bytes are fixed.
 */
public final class GetDeviceInfoCommand extends ApduMessage {

    @Override
    protected final ApduCommand buildCommand() {
        return newCommand((byte) 0xD0, (byte) 0x02, (byte) 0x00, (byte) 0x00);
    }

}
