package io.mpos.accessories.components.printer;

/**
 * Indicates the current state of a printer component.
 */
public enum PrinterAccessoryComponentState {
    /**
     * UNKNOWN covers any state that is not reported.
     */
    UNKNOWN,
    NORMAL,
    BUSY,
    PAPER_EMPTY,
    COVER_OPEN
}
