package io.mpos.accessories.miura.messages.response;

/**
 * Keys of the device info pairs that are read, each with the key text the reader sends.
 */
public enum DeviceInfoField {
    SERIAL("Serial-Number"),
    HARDWARE("Hardware-Type");

    /**
     * Holds the reader's key text, which differs from the constant's name.
     */
    final String name;

    DeviceInfoField(String name) {
        this.name = name;
    }
}
