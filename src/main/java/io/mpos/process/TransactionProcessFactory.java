/*
 * Builds the StartableTransactionProcess for each kind of request. The parameters type, and the
 * account type for wallets, choose both the concrete process class and whether it runs ONLINE or
 * OFFLINE. The four collaborators given to the constructor are shared by every process created
 * here. Any unsupported combination throws MposRuntimeException wrapping a PARAMETER_INVALID error
 * whose message names the rejected type. Null parameters throw NullPointerException at the first
 * getter call.
 */
package io.mpos.process;

import io.mpos.cardpresent.AuthorizationTransactionProcess;
import io.mpos.cardpresent.CardPresentTransactionProcess;
import io.mpos.cardpresent.RefundTransactionProcess;
import io.mpos.cardpresent.TipAdjustTransactionProcess;
import io.mpos.cardpresent.WalletTransactionProcess;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionProcessFactory {

    /**
     * Passed to every process built by this factory.
     */
    private Provider provider;
    /**
     * Used only by wallet processes.
     */
    private TransactionLocalRegistrationService registrationService;
    /**
     * Used only by card-present processes, which are the only ones built with accessory
     * parameters.
     */
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;

    public TransactionProcessFactory(final Provider provider, final TransactionLocalRegistrationService registrationService, DefaultAccessoryModule accessoryModule, ProcessTracker processTracker) {
        this.provider = provider;
        this.registrationService = registrationService;
        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
    }

    /**
     * CHARGE always builds an online card-present process whose identifier argument is null.
     * REFUND is split in two by whether a referenced transaction identifier is set.
     */
    public StartableTransactionProcess createOnlineProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener transactionProcessListener) {

        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, transactionParameters, accessoryParameters, processParameters, transactionProcessListener, null);
            case REFUND:
                // A refund that references an earlier transaction builds a
                // RefundTransactionProcess, which is given no accessory or process parameters; the
                // warning says those parameters are ignored. A refund with no reference falls
                // through to the card-present process, just like a charge.
                if (transactionParameters.getReferencedTransactionIdentifier() != null) {
                    Log.w("TransactionProcessFactory", "Deprecated, accessory parameters are being ignored. Please use refund transaction parameters with the amendTransaction() method.");
                    return new RefundTransactionProcess(provider, TransactionMode.ONLINE, processTracker, transactionParameters, transactionProcessListener);
                } else {
                    return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, transactionParameters, accessoryParameters, processParameters, transactionProcessListener, null);
                }
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Dispatches on the position of the type constant in its enum, not on its name. Positions 1, 2
     * and 3 build refund, authorization and tip-adjust processes. Position 0 and any other
     * position throw. Reordering the constants of TransactionParameters.Type changes which process
     * is built.
     */
    public StartableTransactionProcess createProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener transactionProcessListener) {

        // dispatches on the ordinal of the parameters type
        int typeOrdinal = transactionParameters.getParametersType().ordinal();
        switch (typeOrdinal) {
            case 1:
                return new RefundTransactionProcess(provider, TransactionMode.ONLINE, processTracker, transactionParameters, transactionProcessListener);
            case 2:
                return new AuthorizationTransactionProcess(provider, processTracker, transactionParameters, transactionProcessListener);
            case 3:
                return new TipAdjustTransactionProcess(provider, processTracker, transactionParameters, transactionProcessListener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Runs two checks in order. First the transaction must be a CHARGE; then the account type must
     * be WALLET. A null accountParameters therefore throws NullPointerException only after the
     * charge check has passed.
     */
    public StartableTransactionProcess createWalletProcess(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener transactionProcessListener) {

        if (transactionParameters.getParametersType() != TransactionParameters.Type.CHARGE) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }

        switch (accountParameters.getType()) {
            case WALLET:
                return new WalletTransactionProcess(provider, processTracker, registrationService, transactionParameters, accountParameters, transactionProcessListener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + accountParameters.getType() + " AccountParameters!"));
        }
    }

    /**
     * Always builds an ONLINE card-present process. It passes null transaction parameters and puts
     * the identifier in the final argument, which the other card-present calls fill with null.
     * There is no type check, so this method never throws the PARAMETER_INVALID exception.
     */
    public StartableTransactionProcess createProcessForIdentifier(String identifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener transactionProcessListener) {
        return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, null, accessoryParameters, processParameters, transactionProcessListener, identifier);
    }

    /**
     * Only CHARGE is accepted offline, and it builds the same card-present process as online but
     * in OFFLINE mode.
     */
    public StartableTransactionProcess createOfflineProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters,  TransactionProcessListener transactionProcessListener) {

        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                return new CardPresentTransactionProcess(provider, TransactionMode.OFFLINE, accessoryModule, processTracker, transactionParameters, accessoryParameters, processParameters, transactionProcessListener, null);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Offline refunds always build a RefundTransactionProcess. Unlike the online path, there is no
     * check on a referenced identifier and no card-present fallback.
     */
    public StartableTransactionProcess createOfflineRefundProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener transactionProcessListener) {

        switch (transactionParameters.getParametersType()) {
            case REFUND:
                return new RefundTransactionProcess(provider, TransactionMode.OFFLINE, processTracker, transactionParameters, transactionProcessListener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }
}
