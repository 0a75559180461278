package io.mpos.accessories.miura.prompts;

/**
 * Display lines of a number entry, each with the reader's prompt index.
 */
public enum EntryOption {
    /**
     * EMPTY (0) marks a blank line; PromptCodes uses it for unused lines.
     */
    EMPTY(0x00),
    AMOUNT(0x01),
    ENTER_TIP(0x3C),
    ENTER_TOTAL_AMOUNT(0x3D),
    ENTER_STREET(0x3E),
    ENTER_ZIPCODE(0x3F);

    private final int id;

    EntryOption(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
