package io.mpos.accessories.events;

/**
 * Events for when a chip card is inserted/removed, or a magnetic stripe was swiped.
 */
public enum AccessoryCardEvent {
    /**
     * UNKNOWN is for events that cannot be mapped.
     */
    UNKNOWN, INSERTED, REMOVED, SWIPED
}
