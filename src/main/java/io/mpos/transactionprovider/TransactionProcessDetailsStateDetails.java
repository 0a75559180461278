package io.mpos.transactionprovider;

/**
 * Constants are declared roughly in process order, so any ordinal-based use would change if
 * entries were inserted or moved; append new states with that in mind.
 */
public enum TransactionProcessDetailsStateDetails {
    /**
     * The initial state when a transaction process gets started
     */
    INITIALIZED,

    /**
     * States prefixed CONNECTING_TO_ACCESSORY group the accessory connection phase; the suffix
     * names the sub-step within it.
     */
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK,
    CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE,
    CONNECTING_TO_ACCESSORY_UPDATING,

    /**
     * The state for the preparation phase within a transaction, in case prompts must be shown to the user before the transaction gets initialized
     */
    PREPARING_TRANSACTION_ASKING_FOR_TIP,

    /**
     * The state after successfully preparing the transaction
     */
    INITIALIZING_TRANSACTION_REGISTERING,
    INITIALIZING_TRANSACTION_QUERYING,

    /**
     * Listed after the initializing states although it shares the CONNECTING_TO_ACCESSORY prefix,
     * so declaration order is not grouped strictly by prefix.
     */
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,

    /**
     * The state after successfully initializing the transaction and communicating with the payment accessory
     */
    PROCESSING,
    /**
     * The action will be done as part of the current transaction process, e.g. get smart card details
     */
    PROCESSING_ACTION_REQUIRED,
    /**
     * The PROCESSING_WAITING_FOR states each mark a pause until an external party acts: the
     * processor, the cardholder or the card reader.
     */
    PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL,
    PROCESSING_WAITING_FOR_PIN,
    PROCESSING_WAITING_FOR_CARD_PRESENTATION,
    PROCESSING_WAITING_FOR_CARD_DATA_INPUT,
    PROCESSING_WAITING_FOR_ADDRESS_INPUT,
    PROCESSING_WAITING_FOR_VERIFICATION_RESULTS_CONFIRMATION,
    PROCESSING_WAITING_FOR_CARD_REMOVAL,

    /**
     * Processing is done at this point, but the outcome follows in one of the result states below.
     */
    PROCESSING_COMPLETED,

    /**
     * Returned in case the user attempted to refund (using a TransactionProcess) a payment using a card that does not support refunds.
     */
    NOT_REFUNDABLE,

    /**
     * The action performed as part of the transaction process was successful and returned state {@code Transaction.State.SUCCESSFUL}.
     */
    APPROVED,

    /**
     * The action performed as part of the transaction process was approved for offline processing and will later be processed and returned as state {@code Transaction.State.SUCCESSFUL}.
     */
    ACCEPTED,

    /**
     * The action performed as part of the transaction process was declined and returned state  {@code Transaction.State.FAILED} or {@code Transaction.State.INCOMPLETE}.
     */
    DECLINED,
    /**
     * Sits between DECLINED and FAILED among the result states, without its own description.
     */
    ABORTED,

    /**
     * The action performed as part of the transaction process failed due to an error.
     */
    FAILED,

    /**
     * The state has not been explicitly specified yet.
     */
    INCONCLUSIVE
}
