/*
 * Moves one transaction into a chosen outcome by writing its status, its status details, EMV
 * response data and refund details, all on the instance given to the constructor. accept, decline
 * and markPending change the transaction's own status; refund leaves it unchanged and attaches a
 * newly built accepted refund transaction. Each public method returns that same mutated instance,
 * so calling several in turn overwrites the earlier fields.
 */
package io.mpos.refund.transaction;

import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TransactionStatusHandler {
    private DefaultTransaction transaction;

    public TransactionStatusHandler(Transaction transaction) {
        // The cast requires a DefaultTransaction; any other implementation throws
        // ClassCastException here.
        this.transaction = (DefaultTransaction) transaction;
    }

    /**
     * Replaces the refund details wholesale. It sets the status, restricts the processes to
     * WITHOUT_CARD and installs a fresh list that is empty when refundTransaction is null, so any
     * earlier refund entries are dropped.
     */
    private void applyRefundDetails(RefundDetailsStatus status, RefundTransaction refundTransaction) {
        DefaultRefundDetails refundDetails = (DefaultRefundDetails) transaction.getRefundDetails();
        refundDetails.setRefundDetailsStatus(status);
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        List<RefundTransaction> refundTransactions = new ArrayList<>();
        if (refundTransaction != null) {
            refundTransactions.add(refundTransaction);
        }

        refundDetails.setRefundTransactions(refundTransactions);
    }

    /**
     * The hex string is turned into bytes, parsed into flat TLV objects and stored as the ARPC
     * through an ICC wrapper over the payment details. The payment details must be
     * DefaultPaymentDetails.
     */
    private void loadArpc(String hexString) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
        paymentDetailsIccWrapper.setDataArpc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(hexString)));
    }

    public DefaultTransaction accept() {
        transaction.setStatus(TransactionStatus.ACCEPTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
        // ARPC data is set only for EMV sources. Accept and markPending load the same constant,
        // and decline loads a different one.
        if (transaction.getPaymentDetails().getSource().isEmv()) {
            loadArpc("8A023030");
        }
        applyRefundDetails(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, null);
        return transaction;
    }

    public DefaultTransaction decline(String description, TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(code);
        // The one description is used for both the user-facing and the developer description.
        transaction.getStatusDetails().setDescription(description);
        transaction.getStatusDetails().setDeveloperDescription(description);
        if (transaction.getPaymentDetails().getSource().isEmv()) {
            loadArpc("8A023035");
        }
        applyRefundDetails(RefundDetailsStatus.NON_REFUNDABLE, null);
        return transaction;
    }

    /**
     * Unlike accept and decline, this leaves the refund details as they were.
     */
    public DefaultTransaction markPending() {
        transaction.setStatus(TransactionStatus.PENDING);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
        if (transaction.getPaymentDetails().getSource().isEmv()) {
            loadArpc("8A023030");
        }
        return transaction;
    }

    public DefaultTransaction refund() {
        IdentifierFactory factory = new IdentifierFactory();
        // The code's enum name is used as both the description and the developer description.
        DefaultTransactionStatusDetails defaultTransactionStatusDetails = new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION, TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION.name(), TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION.name());
        DefaultRefundTransaction refund = new DefaultRefundTransaction();
        refund.setType(TransactionType.REFUND);
        refund.setIdentifier(factory.generateIdentifier());
        // Amount and currency are copied from the original, so the refund always covers the full
        // amount, and the refund details become REFUNDED with this refund as their only entry.
        refund.setAmount(transaction.getAmount());
        refund.setCurrency(transaction.getCurrency());
        refund.setStatus(TransactionStatus.ACCEPTED);
        refund.setStatusDetails(defaultTransactionStatusDetails);
        refund.setCreatedTimestamp(System.currentTimeMillis());
        refund.setCode(RefundTransactionCode.REFUND_BEFORE_CLEARING);
        applyRefundDetails(RefundDetailsStatus.REFUNDED, refund);
        return transaction;
    }
}
