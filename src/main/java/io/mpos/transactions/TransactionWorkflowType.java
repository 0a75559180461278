package io.mpos.transactions;

/**
 * Used for defining which kind of transaction workflow is expected.
 */
public enum TransactionWorkflowType {
    /**
     * POS is the default workflow used for attended transactions using the SDK in a Point of Sale scenario.
     */
    POS,

    /**
     * MOTO (“Mail Order / Telephone Order”) is an unattended workflow where the customer provides their
     * card details via a website, call center, email or similar communication channel to a merchant.
     */
    MOTO
}
