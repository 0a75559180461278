/*
 * Runs an offline payment locally: it validates the transaction, then declines it, marks it
 * pending, or accepts and stores it, and reports the result to the callback. start() makes a
 * working copy and wraps it in a TransactionStatusHandler, and every later status change goes
 * through that handler, so start() must run first. Control passes from start to validate and then
 * to either routeByCustomerVerification or handleValidationFailure. Only the accept path writes to
 * storage. Declined and pending results go to onSuccess without being stored, while validator and
 * storage failures go to onFailure.
 */
package io.mpos.offline.service;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.provider.ProviderMode;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.refund.transaction.TransactionStatusHandler;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.validation.rules.ValidatorFactory;
import io.mpos.validation.transaction.error.ValidationErrorCode;

public class ExecuteOfflineService {
    private static final String TAG = "ExecuteOfflineService";

    private final ProviderMode providerMode;

    private final DefaultTransaction transaction;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<Transaction> callback;

    /**
     * Assigned only in start(), so it stays null until then.
     */
    private TransactionStatusHandler statusHandler;

    public ExecuteOfflineService(Transaction transaction,
                                 ProviderMode providerMode,
                                 TransactionStorage storage,
                                 ReceiptFactory receiptBuilder,
                                 Callback<Transaction> callback) {
        // Because of the cast, any Transaction passed in must be a DefaultTransaction, or
        // construction throws ClassCastException.
        this.transaction = (DefaultTransaction) transaction;
        this.providerMode = providerMode;
        this.storage = storage;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void reportFailure(MposError error) {
        Log.i(TAG, "transaction failed: " + error);
        callback.onFailure(error);
    }

    private void attachReceipts(final DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
        transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
    }

    private void handleValidationFailure(ValidationResult result) {
        // Only the first validation error picks the error code, and with it the outcome. The
        // joined text of all errors is handed to toMposError.
        ValidationErrorCode errorCode = ValidationErrorCode.fromCode(((ValidationError) result.getErrors().get(0)).getErrorCode());
        MposError error = errorCode.toMposError(result.getErrorInfoConcat());

        // A declined validation counts as a business result, not a failure: the transaction is
        // declined and delivered through onSuccess. Any other error type goes to onFailure.
        if (error.getErrorType() == ErrorType.TRANSACTION_DECLINED) {
            declineTransaction(error.getDeveloperInfo(), errorCode.getDetailsCode());
        }
        else {
            reportFailure(error);
        }
    }

    private void declineTransaction(String errorInfo, TransactionStatusDetailsCodes code) {
        Log.i(TAG, "transaction declined: " + errorInfo);

        DefaultTransaction declinedTransaction = statusHandler.decline(errorInfo, code);
        callback.onSuccess(declinedTransaction);
    }

    private void validate() {
        ValidationExecutor validator = new ValidatorFactory().createValidator(transaction, providerMode);

        // If no validator can be created, this is reported as an internal inconsistency and
        // validation does not run.
        if (validator == null) {
            reportFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create validator for transaction"));
        }
        else {
            ValidationResult result = validator.validate();
            if (result.isSuccess()) {
                Log.d(TAG, "transaction validation successful");
                routeByCustomerVerification();
            }
            else {
                Log.d(TAG, "transaction validation failed: " + result.getErrorInfoConcat());
                handleValidationFailure(result);
            }
        }
    }

    private void routeByCustomerVerification() {
        PaymentDetailsCustomerVerification verification = transaction.getPaymentDetails().getCustomerVerification();

        // Signature-based verification leaves the transaction pending; FinalizeOfflineService
        // accepts only PENDING transactions. The other listed methods accept and store it at once.
        // For example, PIN goes to storeTransaction, while PIN_AND_SIGNATURE goes to markPending.
        switch (verification) {
            case SIGNATURE:
                markPending();
                break;
            case PIN_AND_SIGNATURE:
                markPending();
                break;
            case PIN:
                storeTransaction();
                break;
            case CUSTOMER_DEVICE:
                storeTransaction();
                break;
            case NONE:
                storeTransaction();
                break;
            case UNKNOWN:
                storeTransaction();
                break;
        }
    }

    private void storeTransaction() {
        // Accepting first means the receipts are built from the accepted state before the insert.
        // The caller hears of success only after the insert succeeds, and a storage failure is
        // passed through as it is.
        final DefaultTransaction accepted = statusHandler.accept();
        attachReceipts(accepted);
        storage.insertTransaction(accepted, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i(TAG, "transaction accepted");
                callback.onSuccess(accepted);
            }

            @Override
            public void onFailure(MposError error) {
                Log.i(TAG, "storing accepted transaction failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    private void markPending() {
        Log.i(TAG, "transaction pending");
        DefaultTransaction pendingTransaction = statusHandler.markPending();
        callback.onSuccess(pendingTransaction);
    }

    public void start() {
        Log.i(TAG, "executing transaction");

        // A new DefaultTransaction is built from amount, currency and type, and the rest of the
        // original is merged into it. The status handler therefore works on this new object, not
        // on the instance handed to the constructor.
        DefaultTransaction copy = new DefaultTransaction(
                transaction.getAmount(),
                transaction.getCurrency(),
                transaction.getType()
        );
        copy.mergeWithTransaction(transaction);

        // The statusHandler must exist before validation, because the decline, pending and accept
        // paths all go through it.
        statusHandler = new TransactionStatusHandler(copy);
        validate();
    }
}
