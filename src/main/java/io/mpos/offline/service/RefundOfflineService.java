/*
 * Refunds a stored offline transaction. It looks up the transaction named by the parameters'
 * referenced identifier, runs the refund validator on it, then refunds it through
 * TransactionStatusHandler, rebuilds its receipts and updates it in storage. Control runs as a
 * chain of callbacks from start to lookUpTransaction, validateRefund and storeRefund, and each
 * path ends in one call to the caller's callback. Lookup and storage errors are forwarded
 * unchanged, while a validation failure is turned into an MposError from its first error code.
 */
package io.mpos.offline.service;

import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.refund.transaction.TransactionStatusHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.validation.rules.ValidatorFactory;
import io.mpos.validation.transaction.error.ValidationErrorCode;

public class RefundOfflineService {

    private final TransactionParameters parameters;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<Transaction> callback;

    public RefundOfflineService(TransactionParameters parameters,
                                  TransactionStorage storage,
                                  ReceiptFactory receiptBuilder,
                                  Callback<Transaction> callback) {
        this.parameters = parameters;
        this.storage = storage;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void reportValidationFailure(ValidationResult result) {
        // Only the first error picks the error code. Unlike the execute flow, a declined result is
        // not turned into a declined transaction here: every validation failure goes to onFailure.
        ValidationError firstError = (ValidationError) result.getErrors().get(0);
        ValidationErrorCode errorCode = ValidationErrorCode.fromCode(firstError.getErrorCode());
        MposError error = errorCode.toMposError(result.getErrorInfoConcat());
        callback.onFailure(error);
    }

    private void validateRefund(final Transaction transaction) {
        Log.d("RefundOfflineService", "validating transaction");
        // The refund validator is given both the looked-up original and the refund parameters.
        ValidationExecutor executor = new ValidatorFactory().createRefundValidator(transaction, parameters);
        ValidationResult result = executor.validate();
        if (result.isSuccess()) {
            Log.d("RefundOfflineService", "transaction validation successful");
            storeRefund(transaction);
        }
        else {
            Log.d("RefundOfflineService", "transaction validation failed: " + result.getErrorInfoConcat());
            reportValidationFailure(result);
        }
    }

    private void lookUpTransaction() {
        Log.d("RefundOfflineService", "looking up transaction to be refunded");
        // A lookup failure ends the flow before validation, and no validator is created.
        storage.lookupTransaction(parameters.getReferencedTransactionIdentifier(), true, new Callback<Transaction>() {
            @Override
            public void onSuccess(Transaction transaction) {
                validateRefund(transaction);
            }

            @Override
            public void onFailure(MposError error) {
                Log.d("RefundOfflineService", "lookup failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    private void storeRefund(final Transaction transaction) {
        // The handler's return value is not used. The looked-up object itself gets the receipts,
        // is written back with updateTransaction instead of being inserted as a new record, and is
        // returned to the caller.
        new TransactionStatusHandler(transaction).refund();
        attachReceipts(transaction);
        storage.updateTransaction(transaction, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("RefundOfflineService", "transaction refunded");
                callback.onSuccess(transaction);
            }

            @Override
            public void onFailure(MposError error) {
                Log.i("RefundOfflineService", "transaction refund failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    private void attachReceipts(Transaction transaction) {
        DefaultTransaction t = (DefaultTransaction) transaction;
        t.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
        t.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
    }

    public void start() {
        Log.i("RefundOfflineService", "refunding transaction");
        lookUpTransaction();
    }
}
