package io.mpos.transactions;

/**
 * Actions a transaction can ask for, with NONE as the first constant.
 */
public enum TransactionAction {
    NONE,
    CUSTOMER_SIGNATURE,
    CUSTOMER_IDENTIFICATION,
    APPLICATION_SELECTION,
    CREDIT_DEBIT_SELECTION
}
