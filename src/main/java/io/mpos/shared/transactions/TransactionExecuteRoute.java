package io.mpos.shared.transactions;

/**
 * Whether a transaction is executed internally or through an external route.
 */
public enum TransactionExecuteRoute {
    INTERNAL, EXTERNAL
}
