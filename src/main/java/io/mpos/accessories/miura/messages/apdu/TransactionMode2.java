package io.mpos.accessories.miura.messages.apdu;

/**
 * Mode values compared against PaymentCommand.mode.
 */
public final class TransactionMode2 {

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    /** Contactless start, sent with INS 0xC1. */
    public static final int NFC = MODE_1;
    /** Contact (chip) start, sent with INS 0xD1. */
    public static final int TRANSACTION_TYPE_CODE = MODE_2;
}
