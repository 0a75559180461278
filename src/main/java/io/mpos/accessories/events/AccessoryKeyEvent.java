package io.mpos.accessories.events;

/**
 * Events for when a key was pressed.
 */
public enum AccessoryKeyEvent {
    /**
     * UNKNOWN is for keys that cannot be mapped.
     */
    UNKNOWN, NUMERIC, OK, CANCEL, BACK
}
