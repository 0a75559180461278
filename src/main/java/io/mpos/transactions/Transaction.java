/*
 * Gathers every view of a single transaction behind getters: amount and currency, card and payment
 * data, DCC, refund, shopper and processing details, receipts, status and errors. It ties together
 * the other types in this package, such as TransactionDetails, RefundDetails and
 * TransactionStatus, and exposes nothing that changes the transaction.
 */
package io.mpos.transactions;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public interface Transaction {
    boolean canBeAborted();

    AccessoryDetails getAccessoryDetails();

    BigDecimal getAmount();

    CardDetails getCardDetails();

    ClearingDetails getClearingDetails();

    long getCreatedTimestamp();

    Currency getCurrency();

    String getCustomIdentifier();

    Receipt getCustomerReceipt();

    DccDetails getDccDetails();

    /**
     * DefaultTransactionDetails is one implementation of the returned type.
     */
    TransactionDetails getDetails();

    MposError getError();

    String getGroupIdentifier();

    String getIdentifier();

    Receipt getMerchantReceipt();

    TransactionMode getMode();

    PaymentDetails getPaymentDetails();

    ProcessingDetails getProcessingDetails();

    String getReferencedTransactionIdentifier();

    RefundDetails getRefundDetails();

    String getSessionIdentifier();

    ShopperDetails getShopperDetails();

    /**
     * Returned beside getStatus; TransactionStatus.isFinal tells whether that status is terminal.
     */
    TransactionState getState();

    String getStatementDescriptor();

    TransactionStatus getStatus();

    TransactionStatusDetails getStatusDetails();

    String getSubject();

    TransactionType getType();

    TransactionVerificationResults getVerificationResults();

    boolean isCaptured();
}
