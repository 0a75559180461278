package io.mpos.accessories;

/**
 * This enum is a generic description of what type the connection between mPOS and the accessory
 * is using as communication mean, independently of the actual accessory.
 */
public enum AccessoryConnectionType {

    /**
     * Used when the transport cannot be determined.
     */
    UNKNOWN,

    BONJOUR,

    EXTERNAL_ACCESSORY,

    TCP,

    AUDIO_JACK,

    SERIAL_PORT
}
