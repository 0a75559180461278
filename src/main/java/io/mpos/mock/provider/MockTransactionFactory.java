/*
 * Creates transaction objects from TransactionParameters. createTransaction fills in defaults for
 * a missing session identifier, identifier, amount or currency. It starts the transaction as
 * INITIALIZED, attaches payment details from the injected factory, and sets refund and transaction
 * details. createTipAdjustedTransaction reuses it to build a parent charge and then adds the
 * requested amount as a tip. createSubmittedTransaction builds a separate submitted result from a
 * status code alone.
 */
package io.mpos.mock.provider;

import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.UUID;

public class MockTransactionFactory {

    /**
     * Supplies the payment details for every transaction built here, always for the UNKNOWN
     * scheme.
     */
    private final PaymentDetailsFactory paymentDetailsFactory;

    public MockTransactionFactory(final PaymentDetailsFactory paymentDetailsFactory) {
        this.paymentDetailsFactory = paymentDetailsFactory;
    }

    /**
     * The parent is always a tip-adjustable charge of ten in the requested currency, using the
     * referenced transaction identifier as its own identifier. Example: a requested amount of 2.50
     * gives a final amount of 12.50 and an included tip of 2.50.
     */
    public DefaultTransaction createTipAdjustedTransaction(final TransactionParameters parameters) {
        DefaultTransaction parentTransaction = createTransaction(
                new TransactionParameters.Builder()
                        .charge(BigDecimal.TEN, parameters.getCurrency())
                        .subject("mockSubject")
                        .customIdentifier("mockCustomIdentifier")
                        .tipAdjustable(true)
                        .build(), null,
                parameters.getReferencedTransactionIdentifier(),
                TransactionMode.ONLINE);

        // This cast holds because createTransaction always attaches a DefaultTransactionDetails.
        DefaultTransactionDetails details = (DefaultTransactionDetails)parentTransaction.getDetails();

        // The requested amount is the tip, added on top of the original amount
        parentTransaction.setAmount(parentTransaction.getAmount().add(parameters.getAmount()));

        // The status moves to ADJUSTED, so a receipt built from this transaction shows no tip
        // line.
        details.setTipAdjustStatus(TipAdjustStatus.ADJUSTED);
        details.setIncludedTipAmount(parameters.getAmount());

        return parentTransaction;
    }

    public DefaultTransaction createTransaction(final TransactionParameters parameters, String sessionIdentifier, String identifier, final TransactionMode transactionMode) {
        // When none is given, the session identifier defaults to a fixed string and the identifier
        // to a random UUID with its dashes removed.
        String usedSessionIdentifier = (sessionIdentifier == null) ? "d8ccd88b-bd40-4fce-bc1e-981496dfb018" : sessionIdentifier;
        String usedIdentifier = (identifier == null) ? Helper.createRandomUUID().replace("-", "") : identifier;
        // A missing amount becomes 1.23. A null or UNKNOWN currency becomes EUR, so the
        // transaction never carries UNKNOWN.
        BigDecimal usedAmount = (parameters.getAmount() != null) ? parameters.getAmount() : new BigDecimal("1.23");
        Currency usedCurrency = (parameters.getCurrency() != null && !parameters.getCurrency().equals(Currency.UNKNOWN)) ? parameters.getCurrency() : Currency.EUR;

        DefaultTransaction mockTransaction = new DefaultTransaction(
                usedAmount,
                usedCurrency,
                parameters.getType());
        mockTransaction.setAutoCapture(parameters.isAutoCapture());
        mockTransaction.setSessionIdentifier(usedSessionIdentifier);
        mockTransaction.setIdentifier(usedIdentifier);
        mockTransaction.setCustomIdentifier(parameters.getCustomIdentifier());
        mockTransaction.setSubject(parameters.getSubject());
        mockTransaction.setCreatedTimestamp(System.currentTimeMillis());
        // Every new transaction starts INITIALIZED, with its creation time read from the system
        // clock in milliseconds.
        mockTransaction.setStatus(TransactionStatus.INITIALIZED);
        mockTransaction.setStatementDescriptor(parameters.getStatementDescriptor());
        mockTransaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());
        mockTransaction.setMode(transactionMode);
        mockTransaction.setPaymentDetails(paymentDetailsFactory.createPaymentDetails(PaymentDetailsScheme.UNKNOWN));
        // Refund details allow partial and full refunds without the card and start with an empty
        // refund list.
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        refundDetails.setRefundTransactions(new ArrayList<>());
        mockTransaction.setRefundDetails(refundDetails);
        mockTransaction.setExecuteRoute(TransactionExecuteRoute.EXTERNAL);

        DefaultTransactionDetails details = new DefaultTransactionDetails();
        // The tip status follows the parameters' tipAdjustable flag. The included tip, application
        // fee and metadata are taken directly from the parameters.
        details.setTipAdjustStatus(parameters.isTipAdjustable() ? TipAdjustStatus.ADJUSTABLE : TipAdjustStatus.NOT_ADJUSTABLE);
        details.setIncludedTipAmount(parameters.getIncludedTipAmount());
        details.setApplicationFee(parameters.getApplicationFee());
        details.setMetadata(parameters.getMetadata());
        mockTransaction.setDetails(details);

        return mockTransaction;
    }

    public SubmittedTransaction createSubmittedTransaction(TransactionStatusDetailsCodes statusCode) {
        // The status code's name fills both text fields, so statusCode must be non-null. Each call
        // gets a fresh random UUID as the identifier, and the refund details allow only full
        // refunds.
        DefaultTransactionStatusDetails mockSubmittedTransactionStatusDetails = new DefaultTransactionStatusDetails(statusCode, statusCode.name(), statusCode.name());
        DefaultSubmittedRefundDetails mockedSubmittedRefundDetails = new DefaultSubmittedRefundDetails(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, null);

        return new DefaultSubmittedTransaction(UUID.randomUUID().toString(), mockSubmittedTransactionStatusDetails, mockedSubmittedRefundDetails);
    }
}
