package io.mpos.accessories.miura.prompts;

/**
 * Display lines of a card data prompt, each with the reader's prompt index.
 */
public enum CardDisplayLine {
    /**
     * Codes run from 0x40 to 0x43, just above EntryOption's 0x3C to 0x3F range.
     */
    CARD_NUMBER_FIRST_LINE(0x40),
    CARD_NUMBER_SECOND_LINE(0x41),
    EXPIRY_DATE(0x42),
    CVV(0x43);

    private final int code;

    CardDisplayLine(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
