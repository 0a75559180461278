package io.mpos.accessories.miura.messages.apdu;

/**
 * One card field to prompt for, with the display lines of its prompt; an optional field may be
 * skipped on the reader.
 */
public final class CardFieldRequest {

    final CardField field;
    /**
     * Read directly within the package; the array is stored as passed, so later changes to it show
     * through.
     */
    final int[] values;
    private final boolean optional;

    public CardFieldRequest(CardField field, int[] values, boolean optional) {
        this.field = field;
        this.values = values;
        this.optional = optional;
    }

    public final boolean isOptional() {
        return optional;
    }

}
