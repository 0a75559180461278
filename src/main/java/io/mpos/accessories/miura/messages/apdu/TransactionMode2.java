package io.mpos.accessories.miura.messages.apdu;

/**
 * Mode values compared against PaymentCommand.mode.
 */
public final class TransactionMode2 {

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
}
