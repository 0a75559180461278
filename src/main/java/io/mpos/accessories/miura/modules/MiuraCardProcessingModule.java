/*
 * Carries out the card processing steps of a payment on a Miura accessory by turning each request
 * into a chain handler and registering it with addAndSetupChainHandler. Each anonymous listener
 * built here first removes its own handler from the accessory and then forwards the outcome to the
 * caller's listener, so finished handlers do not stay registered. mAccessory must be a
 * MiuraPaymentAccessory, because every method casts it and would otherwise throw
 * ClassCastException. nfcTransactionHandler is the only shared state: startNFCTransaction sets it
 * and setNewTransaction uses it.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.AuthorisationResponseChainHandler;
import io.mpos.accessories.miura.chain.CardDetectionOperation;
import io.mpos.accessories.miura.chain.CardStatusChainHandler;
import io.mpos.accessories.miura.chain.ConditionalAbortChainHandler;
import io.mpos.accessories.miura.chain.NfcTransactionHandler;
import io.mpos.accessories.miura.chain.OnlinePinChainHandler;
import io.mpos.accessories.miura.chain.PinResult;
import io.mpos.accessories.miura.chain.TransactionChainHandler;
import io.mpos.accessories.miura.listeners.CardReadListener;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.MiuraStartTransactionCallback;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

public class MiuraCardProcessingModule extends AbstractCardProcessingModule {

    /**
     * Null until startNFCTransaction runs; each call to that method replaces it with a new
     * handler.
     */
    private NfcTransactionHandler nfcTransactionHandler;

    public MiuraCardProcessingModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // getPaymentDetails() must be non-null here, or this line throws NullPointerException
        // before any handler is created.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();

        // The boolean argument is true only for the two contactless sources, NFC_ICC and
        // NFC_MAGSTRIPE; any other source passes false.
        ConditionalAbortChainHandler conditionalAbortChainHandler = new ConditionalAbortChainHandler((MiuraPaymentAccessory) mAccessory, source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE, new ChainHandlerListener() {

            @Override
            public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                // A null listener is allowed here: the handler is still removed, and the result is
                // simply dropped.
                if (listener != null) {
                    listener.failure(mAccessory, transaction, error);
                }
            }

            @Override
            public void onSuccess(AbstractChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                if (listener != null) {
                    listener.success(mAccessory, transaction);
                }
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(conditionalAbortChainHandler);
    }

    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean success, final CardProcessingContinueTransactionListener listener) {
        // success carries the outcome of the online authorization into the handler together with
        // the transaction. Completion is reported through the same remove-then-forward pattern as
        // abortTransaction.
        AuthorisationResponseChainHandler authorisationResponseChainHandler = new AuthorisationResponseChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {

            @Override
            public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                if (listener != null) {
                    listener.failure(mAccessory, transaction, error);
                }
            }

            @Override
            public void onSuccess(AbstractChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                if (listener != null) {
                    listener.success(mAccessory, transaction);
                }
            }
        }, success, transaction);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(authorisationResponseChainHandler);
    }

    @Override
    public void detectCardOnInterface(EnumSet activeInterfaces, boolean optionLastTrackVsAllTracks, final CardProcessingDetectCardListener listener) {
        // activeInterfaces and optionLastTrackVsAllTracks go straight to the detection operation.
        // Its listener has a third outcome, onCancelled, which forwards the CancelReason to
        // listener.cancel.
        CardDetectionOperation operation = new CardDetectionOperation((MiuraPaymentAccessory) mAccessory, new CardReadListener() {

            @Override
            public void onFailure(AbstractChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }

            }

            @Override
            public void onCancelled(AbstractChainHandler handler, CancelReason reason) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                if (listener != null) {
                    listener.cancel(mAccessory, reason);
                }
            }

            @Override
            public void onSuccess(AbstractChainHandler handler, CardType cardType, MagstripeInformation magstripeInformation) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                if (listener != null) {
                    listener.success(mAccessory, cardType, magstripeInformation);
                }
            }
        }, activeInterfaces, optionLastTrackVsAllTracks);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(operation);
    }

    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        // Success and failure are reported with the accessory only and carry no card data.
        CardStatusChainHandler cardStatusChainHandler = new CardStatusChainHandler(((MiuraPaymentAccessory) mAccessory), new ChainHandlerListener() {

            @Override
            public void onSuccess(AbstractChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                if (listener != null) {
                    listener.success(mAccessory);
                }
            }

            @Override
            public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(cardStatusChainHandler);


    }

    @Override
    public void requestPIN(final DefaultTransaction transaction, boolean allowBypass, final CardProcessingRequestPINListener listener) {
        // allowBypass is handed to the handler, which can end in one of four outcomes: success,
        // cancel, failure or bypass.
        OnlinePinChainHandler onlinePinChainHandler = new OnlinePinChainHandler((MiuraPaymentAccessory) mAccessory, transaction, allowBypass, new GenericOperationSuccessCancelBypassFailureListener<OnlinePinChainHandler, PinResult>() {
            @Override
            public void onOperationSuccess(OnlinePinChainHandler onlinePinChainHandler, PinResult pinResult) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(onlinePinChainHandler);

                // Unlike the other methods, listener is called here without a null check.
                // requestPIN therefore needs a non-null listener, or each outcome throws
                // NullPointerException after the handler has been removed. The PIN block, key
                // serial, cipher text and session data are all taken from the PinResult.
                listener.success(mAccessory, transaction, pinResult.getPinBlock(), pinResult.getKeySerial(), pinResult.getCipherText(), pinResult.getSessionData());
            }

            @Override
            public void onOperationCancel(OnlinePinChainHandler onlinePinChainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(onlinePinChainHandler);

                // Cancel and bypass also remove the handler first, and they report only the
                // accessory and transaction, with no PIN data.
                listener.cancel(mAccessory, transaction);
            }

            @Override
            public void onOperationFailure(OnlinePinChainHandler onlinePinChainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(onlinePinChainHandler);

                listener.failure(mAccessory, transaction, error);
            }

            @Override
            public void onOperationBypass(OnlinePinChainHandler onlinePinChainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(onlinePinChainHandler);

                listener.bypass(mAccessory, transaction);
            }
        });
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(onlinePinChainHandler);

    }

    @Override
    public void setNewTransaction(DefaultTransaction transaction) {
        // startNFCTransaction must have run first; before that nfcTransactionHandler is null and
        // this call throws NullPointerException. The new transaction goes only to the most
        // recently created NFC handler.
        nfcTransactionHandler.setTransaction(transaction);
    }

    @Override
    public void startNFCTransaction(DefaultTransaction transaction, EnumSet activeInterfaces, CardProcessingStartTransactionListener listener) {
        // Each start method builds its own MiuraStartTransactionCallback around the caller's
        // listener and the accessory, so the started transaction reports to that listener through
        // the callback rather than through an anonymous listener as the other methods do.
        MiuraStartTransactionCallback startTransactionCallback = new MiuraStartTransactionCallback(listener, (MiuraPaymentAccessory) mAccessory);
        // The handler is kept in the field so that a later setNewTransaction can pass it another
        // transaction.
        nfcTransactionHandler = new NfcTransactionHandler(((MiuraPaymentAccessory) mAccessory), transaction, activeInterfaces, startTransactionCallback);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(nfcTransactionHandler);
    }

    @Override
    public void startTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer interfaceTimeOut) {
        MiuraStartTransactionCallback startTransactionCallback = new MiuraStartTransactionCallback(listener, (MiuraPaymentAccessory) mAccessory);
        // Unlike in startNFCTransaction, this handler is not kept in a field, so setNewTransaction
        // never reaches it.
        TransactionChainHandler transactionChainHandler = new TransactionChainHandler(((MiuraPaymentAccessory) mAccessory), transaction, startTransactionCallback);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(transactionChainHandler);
    }
}
