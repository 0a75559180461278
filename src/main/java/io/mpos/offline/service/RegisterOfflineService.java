/*
 * Creates a new offline CHARGE transaction in memory from the caller's parameters and the active
 * SDK configuration, without storing it. start() checks, in order, the transaction type, that a
 * configuration exists and is configured, and that an included tip is allowed by the tipping
 * feature. The first check that fails ends the call with its own error type. On success the
 * transaction gets a new identifier, the active configuration token, auto-capture, OFFLINE mode
 * and INITIALIZED status, and is passed to onSuccess.
 */
package io.mpos.offline.service;

import io.mpos.errors.ErrorType;
import io.mpos.net.tls.Callback;
import io.mpos.processing.ProcessingOptions;
import io.mpos.refund.transaction.IdentifierFactory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

public class RegisterOfflineService {

    private final Configuration configuration;

    private final Callback<Transaction> callback;

    private final TransactionParameters parameters;

    public RegisterOfflineService(TransactionParameters parameters, Configuration configuration, Callback<Transaction> callback) {
        this.parameters = parameters;
        this.configuration = configuration;
        this.callback = callback;
    }

    private boolean hasTippingEnabled() {
        // This reads the configuration's processing options, so it must run only once the
        // configuration is known to be non-null. start() ensures that by calling it only inside
        // the configuration check.
        return configuration.getProcessingOptionsContainer().supportsFeature(ProcessingOptions.Feature.TIPPING);
    }

    private boolean hasIncludedTip() {
        // Any non-null tip counts here, including a tip of zero.
        return parameters.getIncludedTipAmount() != null;
    }

    public void start() {
        Log.i("RegisterOfflineService", "registering transaction");

        // The type check comes first, so any type other than CHARGE fails with TRANSACTION_ERROR
        // even when there is no configuration.
        if (parameters.getType() != TransactionType.CHARGE) {
            callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "The transaction type must be CHARGE"));
        }
        else if (configuration != null && configuration.isConfigured()) {
            if (hasIncludedTip() && !hasTippingEnabled()) {
                callback.onFailure(new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Tipping feature is not enabled"));
            }
            else {
                IdentifierFactory tokenFactory = new IdentifierFactory();

                DefaultTransaction transaction = new DefaultTransaction(
                        parameters.getAmount(), parameters.getCurrency(), parameters.getType());

                transaction.setConfigurationToken(configuration.getActiveToken().getIdentifier());
                transaction.setIdentifier(tokenFactory.generateIdentifier());
                transaction.setAutoCapture(true);
                transaction.setSubject(parameters.getSubject());
                transaction.setCustomIdentifier(parameters.getCustomIdentifier());
                transaction.setStatementDescriptor(parameters.getStatementDescriptor());
                // The creation time is taken from the device clock, in milliseconds, at the moment
                // of registration. It does not come from the parameters.
                transaction.setCreatedTimestamp(System.currentTimeMillis());
                transaction.setMode(TransactionMode.OFFLINE);
                transaction.setStatus(TransactionStatus.INITIALIZED);
                DefaultTransactionDetails details = (DefaultTransactionDetails) transaction.getDetails();
                details.setIncludedTipAmount(parameters.getIncludedTipAmount());
                details.setApplicationFee(parameters.getApplicationFee());
                details.setMetadata(parameters.getMetadata());
                // The tip cannot be adjusted after registration: the details are marked
                // NOT_ADJUSTABLE, and the status details code starts at NONE.
                details.setTipAdjustStatus(TipAdjustStatus.NOT_ADJUSTABLE);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.NONE);

                callback.onSuccess(transaction);
            }
        }
        else {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "The configuration token is missing. Synchronize the SDK configuration and try again"));
        }
    }
}
