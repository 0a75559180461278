/*
 * Lists the battery conditions an accessory can report, including UNKNOWN.
 */
package io.mpos.accessories;

public enum AccessoryBatteryState {
    UNKNOWN,
    UNPLUGGED,
    CHARGING,
    FULL,
    CRITICAL
}
