/*
 * Lists the link states of an accessory, from configuring to disconnected.
 */
package io.mpos.accessories;

public enum AccessoryConnectionState {
    UNKNOWN,
    CONNECTED,
    CONNECTED_BUT_UNAVAILABLE,
    CONFIGURING_COMMUNICATION_LINK,
    DISCONNECTED;
}
