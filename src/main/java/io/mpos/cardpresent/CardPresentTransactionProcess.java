/*
 * Runs one card-present payment from start to end. It connects a card reader, runs the configured
 * preparation steps, looks up or registers a transaction with the provider, updates the reader,
 * starts the transaction and finally disconnects the reader before completing. Each stage hands
 * over to the next through asynchronous callbacks: the accessory module's connect, update and
 * disconnect listeners, a step runner listener, and provider callbacks this object receives
 * because it registers itself as a listener on the provider. Progress is written into one shared
 * ProcessDetailsTracker that every stage updates and the caller's listener observes. An abort
 * request is either forwarded to whichever sub-process is active or kept in a flag that later
 * stages check before going on. start must be called once after construction, and finishProcess
 * ends the run by completing the tracker and unregistering from the provider.
 */
package io.mpos.cardpresent;

import bolts.Continuation;
import bolts.Task;

import io.mpos.process.ProcessDetailsTracker;
import io.mpos.process.ProcessInformationMapper;
import io.mpos.process.TransactionDataHelper;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DefaultDisplayUpdateSupportFactory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.cardpresent.steps.ProcessStepContext;
import io.mpos.cardpresent.steps.ProcessStepFactory;
import io.mpos.cardpresent.steps.ProcessStepListener;
import io.mpos.cardpresent.steps.ProcessStepRunner;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.BaseTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The listener interfaces let the provider call back into this object for the whole run; most
 * terminal callbacks route to disconnectAccessory, which in turn ends in finishProcess.
 */
public class CardPresentTransactionProcess implements AccessoryComponentListener, ProviderComponentListener, TransactionListener, TransactionLookupWithSessionIdentifierListener, TransactionRegisterListener, StartableTransactionProcess {

    /**
     * Used as the log tag, as the tracker's name and inside the profiler's start message.
     */
    private static final String TAG = "CardPresentTransactionProcess";
    /**
     * Milliseconds waited in disconnectAccessory before the reader is told to disconnect; the
     * keep-alive path skips this wait entirely.
     */
    private static final int ACCESSORY_DISCONNECT_DELAY_MS = 2000;

    protected Transaction transaction;
    protected Accessory accessory;
    protected DefaultProvider provider;
    protected AccessoryParameters accessoryParameters;
    protected TransactionProcessParameters processParameters;
    protected TransactionProcessListener listener;
    protected ProcessDetailsTracker processDetailsTracker;
    protected String sessionIdentifier;
    protected TransactionParameters transactionParameters;
    protected EventDispatcher eventDispatcher;
    /**
     * Measurement is reset and begun in start and ended and persisted in finishProcess, so one run
     * maps to one measurement.
     */
    protected Profiler profiler = Profiler.getInstance();

    /**
     * Created in runProcessSteps and null before that; requestAbort uses it only while the tracker
     * state is PREPARING.
     */
    private ProcessStepRunner stepsRunner;
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;

    /**
     * Handles for the connect and update sub-processes, kept so requestAbort can forward an abort
     * to them; each stays null until its sub-process has been begun.
     */
    private AccessoryProcess connectProcess;
    private AccessoryProcess updateProcess;
    /**
     * Recomputed by updateAbortable on every transaction state change; true until the first change
     * arrives.
     */
    private boolean abortable = true;
    /**
     * Set only by requestAbort and never cleared; runProcessSteps, lookupOrRegisterTransaction,
     * startAccessoryUpdate, onTransactionRegisterSuccess and the update listener check it before
     * moving on.
     */
    private boolean abortRequested = false;
    /**
     * Makes abortProcess act at most once, even when several checkpoints see abortRequested.
     */
    private boolean abortHandled = false;
    /**
     * Raised inside the delayed continuation of disconnectAccessory, just before the disconnect
     * call, and makes later calls return early.
     */
    private boolean disconnecting = false;
    /**
     * Chooses between the online and offline variants of registration and reader update.
     */
    private TransactionMode transactionMode = TransactionMode.ONLINE;
    /**
     * True until startTransaction runs; decides whether the abort success and failure callbacks
     * disconnect the reader themselves.
     */
    private boolean disconnectOnAbort = true;

    /**
     * Receives the outcome of the reader update begun in startAccessoryUpdate; a successful update
     * is the only path into startTransaction.
     */
    private final AccessoryUpdateListener updateListener = new AccessoryUpdateListener() {

        @Override
        public void onStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
            // Only UPDATING_ACCESSORY is surfaced to the caller; every other update state is
            // ignored here.
            switch (details.getStateDetails()) {
                case INITIALIZED:
                case CONNECTING_TO_ACCESSORY:
                case CHECKING_FOR_UPDATE:
                case PROVISIONING_ACCESSORY:
                case COMPLETED:
                case FAILED:
                case ABORTED:
                case CONNECTING_TO_ACCESSORY_RETRYING:
                    break;
                case UPDATING_ACCESSORY:
                    // Puts the tracker into CONNECTING_TO_ACCESSORY_UPDATING, which is one of the
                    // two details requestAbort checks before forwarding an abort to updateProcess.
                    processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, ProcessInformationMapper.getTransactionType(transactionParameters));
                    break;
            }
        }

        @Override
        public void onCompleted(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
            // Starts as ACCESSORY_ERROR and becomes ACCESSORY_NOT_WHITELISTED only for that error
            // type. The transaction already exists at this point, so cancellation and failure
            // abort it through the provider instead of calling finishProcess here.
            AbortReason abortReason = AbortReason.ACCESSORY_ERROR;
            if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                Log.d(TAG, "accessory update cancelled");
                abortTransaction(null);
            } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                Log.d(TAG, "accessory update failed");
                MposError error = details.getError();
                processDetailsTracker.failWithError(error, false, ProcessInformationMapper.getTransactionType(transactionParameters));
                if (details.getError().getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED) {
                    abortReason = AbortReason.ACCESSORY_NOT_WHITELISTED;
                }
                abortTransaction(abortReason);
            } else if (abortRequested) {
                Log.d(TAG, "accessory update success, abort requested");
                abortTransaction(null);
            } else {
                Log.d(TAG, "accessory update success");
                startTransaction();
            }
        }
    };

    /**
     * All setup happens in initialize. The provider must be a DefaultProvider and the accessory
     * module a DefaultAccessoryModule, since both are cast; a null provider throws
     * IllegalStateException.
     */
    public CardPresentTransactionProcess(Provider provider, TransactionMode transactionMode, AccessoryModule accessoryModule,
                                         ProcessTracker processTracker, TransactionParameters transactionParameters,
                                         AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters,
                                         TransactionProcessListener listener, String transactionSessionIdentifier) {
        initialize(provider, transactionMode, accessoryModule, processTracker, transactionParameters, accessoryParameters, processParameters, listener, transactionSessionIdentifier);
    }

    private void initialize(Provider provider, TransactionMode transactionMode, AccessoryModule accessoryModule,
                            ProcessTracker processTracker, TransactionParameters transactionParameters,
                            AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters,
                            TransactionProcessListener listener, String transactionSessionIdentifier) {
        this.transactionMode = transactionMode;
        this.accessoryModule = (DefaultAccessoryModule) accessoryModule;
        this.processTracker = processTracker;
        this.listener = listener;
        this.sessionIdentifier = transactionSessionIdentifier;

        // A null argument is replaced by a default built from the builder, so processParameters is
        // never null for runProcessSteps.
        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        // The cast comes before the null check; casting null yields null, so the check below still
        // catches a missing provider.
        this.provider = (DefaultProvider) provider;
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        this.eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();

        // The caller's parameters are wrapped in a new DefaultTransactionParameters; when none are
        // given the field stays null and the mapper calls below receive null.
        if (transactionParameters != null) {
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // The tracker is created and set to INITIALIZED before addListeners runs, because every
        // provider callback writes to it and callbacks may arrive as soon as this object is
        // registered.
        processDetailsTracker = new ProcessDetailsTracker(TAG, this, eventDispatcher, listener);
        processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED, ProcessInformationMapper.getTransactionType(this.transactionParameters));
        addListeners();
    }

    /**
     * A null reason selects the provider's plain abort; any other reason is passed on with the
     * transaction.
     */
    private void abortTransaction(final AbortReason reason) {
        if (reason == null) {
            provider.abortTransaction(transaction);
        } else {
            provider.abortTransaction(transaction, reason);
        }
    }

    /**
     * States where the reader is handling the card, PIN or execution, plus UNKNOWN and ENDED,
     * forbid aborting; states waiting on the merchant or customer, IDLE and AWAITING_CARD allow
     * it. States not listed, such as AWAITING_ADDRESS_INPUT, keep the previous value. Example:
     * AWAITING_CARD sets true, then AWAITING_PIN sets false, and requestAbort then returns false.
     */
    private void updateAbortable(TransactionState transactionState) {
        switch (transactionState) {
            case UNKNOWN:
            case AWAITING_CARD_REMOVAL:
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_PIN:
            case AWAITING_EXECUTION:
            case AWAITING_COMPLETION:
            case ENDED:
                abortable = false;
                break;
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
            case IDLE:
            case AWAITING_CARD:
            case AWAITING_CARD_DATA_INPUT:
                abortable = true;
                break;
        }
    }

    /**
     * Hands the runnable to the event dispatcher taken from the provider's platform toolkit; used
     * wherever this class calls the caller's listener directly.
     */
    private void fireOnProcessThread(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Publishes ABORTED, then either disconnects the reader (which ends in finishProcess) or
     * finishes directly when no reader connection was made, as after a cancelled connect.
     */
    private void abortProcess(boolean disconnectAccessory) {
        if (abortHandled) {
            return;
        }
        abortHandled = true;
        processDetailsTracker.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
        if (disconnectAccessory) {
            disconnectAccessory();
        } else {
            finishProcess();
        }
    }

    /**
     * First abort checkpoint after connecting: a connect that finished before it could be
     * cancelled still leads here, and the abort takes effect before any step runs.
     */
    private void runProcessSteps() {
        if (abortRequested) {
            abortProcess(true);
            return;
        }
        // A successful step run moves on to lookup or registration; a step error is recorded and
        // the reader disconnected. The context gives steps the session identifier, parameters and
        // connected reader, and lets them change the tracker's state details.
        stepsRunner = new ProcessStepRunner(new ProcessStepFactory(), new ProcessStepListener() {
            @Override
            public void onCompleted() {
                lookupOrRegisterTransaction();
            }

            @Override
            public void onError(MposError error) {
                processDetailsTracker.failWithError(error, false, ProcessInformationMapper.getTransactionType(transactionParameters));
                disconnectAccessory();
            }
        }, new ProcessStepContext() {
            @Override
            public String getSessionIdentifier() {
                return sessionIdentifier;
            }

            @Override
            public void setStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
                processDetailsTracker.updateDetailsWithPrompt(stateDetails, ProcessInformationMapper.getTransactionType(transactionParameters));
            }

            @Override
            public TransactionParameters getTransactionParameters() {
                return transactionParameters;
            }

            @Override
            public Accessory getAccessory() {
                return accessory;
            }
        });
        stepsRunner.execute(processParameters.getSteps());
    }

    /**
     * With a session identifier an existing transaction is looked up, otherwise a new one is
     * registered; either result arrives later through the lookup or register callbacks below.
     */
    private void lookupOrRegisterTransaction() {
        if (abortRequested) {
            abortProcess(true);
            return;
        }
        if (sessionIdentifier != null) {
            processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, ProcessInformationMapper.getTransactionType(transactionParameters));
            provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
        } else {
            processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING, ProcessInformationMapper.getTransactionType(transactionParameters));
            registerTransaction();
        }
    }

    /**
     * The returned handle is kept in connectProcess so requestAbort can cancel the connect while
     * it is running.
     */
    private void connectToAccessory() {
        connectProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {

            @Override
            public void onStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    case INITIALIZED:
                    case CONNECTING_TO_ACCESSORY:
                    case CHECKING_FOR_UPDATE:
                    case UPDATING_ACCESSORY:
                    case PROVISIONING_ACCESSORY:
                    case DISCONNECTING_FROM_ACCESSORY:
                    case COMPLETED:
                    case FAILED:
                    case ABORTED:
                        break;
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        // While the module retries, the caller sees the waiting-for-reader detail
                        // together with the module's information text.
                        processDetailsTracker.updateDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
                // A cancelled connect ends with abortProcess(false), since there is no connected
                // reader to disconnect.
                if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.i(TAG, "accessory connect cancelled");
                    abortProcess(false);
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    MposError error = details.getError();
                    Log.i(TAG, "acc connect failure=" + details.getError());
                    processDetailsTracker.failWithError(error, false, ProcessInformationMapper.getTransactionType(transactionParameters));
                    finishProcess();
                } else {
                    Log.i(TAG, "acc connect");
                    // The reader is stored before the steps run because the step context, the
                    // update and startTransaction all read this field.
                    CardPresentTransactionProcess.this.accessory = accessory;
                    runProcessSteps();
                }
            }
        });
    }

    /**
     * After the provider starts the transaction, disconnectOnAbort is cleared, so from then on the
     * reader is disconnected by the terminal callbacks such as onTransactionAborted rather than by
     * the abort callbacks.
     */
    private void startTransaction() {
        processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, ProcessInformationMapper.getTransactionType(transactionParameters));
        provider.startTransaction(transaction, accessory);
        disconnectOnAbort = false;
    }

    /**
     * Every path that reached a connected reader ends the run through here. With keep-alive
     * parameters the reader stays connected and the run finishes at once, unless the reader
     * reports CONNECTED_BUT_UNAVAILABLE, in which case it is disconnected anyway.
     */
    private synchronized void disconnectAccessory() {
        if (disconnecting) {
            Log.d(TAG, "Disconnect is ongoing");
            return;
        }
        if (accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i(TAG, "accessory params indicate keep alive");
            finishProcess();
            return;
        }

        // Waits ACCESSORY_DISCONNECT_DELAY_MS (2000 ms) on a Bolts delay task and then disconnects
        // in the continuation, which runs whatever the delay task's outcome.
        Task.delay(ACCESSORY_DISCONNECT_DELAY_MS).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                disconnecting = true;
                accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                    @Override
                    public void onStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
                        //Empty handler
                    }

                    @Override
                    public void onCompleted(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails details) {
                        // A disconnect failure is only logged; finishProcess runs in both cases,
                        // so the run completes even when the reader could not be disconnected.
                        Log.i(TAG, details.getError() != null ? "accessory disconnect failure: " + details.getError() : "accessory disconnect success");
                        finishProcess();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Abort checkpoint once a transaction exists; an abort here disconnects the reader before any
     * update begins.
     */
    private void startAccessoryUpdate() {
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        // The handle is kept so requestAbort can cancel the update while the tracker shows
        // checking or updating details.
        updateProcess = transactionMode == TransactionMode.ONLINE ? accessoryModule.updateAccessory(accessory, updateListener) : accessoryModule.updateAccessoryOffline(accessory, updateListener);
    }

    /**
     * Undoes what start and initialize set up: the reader reference, the provider listener
     * registrations and the ongoing-card-process mark.
     */
    private void resetState() {
        this.accessory = null;
        removeListeners();
        processTracker.setCardProcessOngoing(false);
    }

    /**
     * For a MOTO workflow the transaction is marked as manual; it must run after this.transaction
     * has been assigned.
     */
    private void persistTransactionData() {
        if (TransactionDataHelper.isMotoWorkflow(transactionParameters)) {
            TransactionDataHelper.markAsManual(this.transaction);
        }
    }

    /**
     * The connecting prompt is shown only when the reader is not already connected, but
     * connectToAccessory runs in both cases so the reader reference and the connect handle are
     * always obtained.
     */
    protected void ensureAccessoryConnected() {
        if (!accessoryModule.isConnected(accessoryParameters)) {
            processDetailsTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, ProcessInformationMapper.getTransactionType(transactionParameters));
        }
        connectToAccessory();
    }

    /**
     * The result comes back through onTransactionRegisterSuccess or onTransactionRegisterFailure.
     */
    public void registerTransaction() {
        if (transactionMode == TransactionMode.ONLINE) {
            provider.registerTransaction(transactionParameters);
        } else {
            provider.registerTransactionOffline(transactionParameters);
        }
    }

    /**
     * The five registrations here are mirrored by removeListeners; they happen in initialize, so
     * callbacks may arrive before start is called.
     */
    protected void addListeners() {
        provider.addTransactionListener(this);
        provider.addTransactionRegisterListener(this);
        provider.addAccessoryComponentListener(this);
        provider.addProviderComponentListener(this);
        provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * Becomes false once an abort has been requested, even while the transaction state still
     * permits aborting.
     */
    @Override
    public boolean canBeAborted() {
        return !abortRequested && abortable;
    }

    /**
     * The continue methods answer prompts raised through onTransactionActionRequired: each builds
     * a response with the provider's response factory and continues the stored transaction with
     * the matching action.
     */
    @Override
    public void continueCreditDebitSelectionWithCredit() {
        TransactionActionResponse response =
                 provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithCredit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        TransactionActionResponse response =
                provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithDebit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean isApproved) {
        TransactionActionResponse response =
                provider.getTransactionActionResponseFactory().createResponseForIdentificationAction(isApproved);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_IDENTIFICATION, response);
    }

    /**
     * requestAbort also calls this with a null signature and false to decline a pending signature
     * prompt.
     */
    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean isApproved) {
        TransactionActionResponse response =
                provider.getTransactionActionResponseFactory().createResponseForSignatureAction(signature, isApproved);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    /**
     * Answers the same CUSTOMER_SIGNATURE action as above, but with a response saying the
     * signature is taken on the receipt.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        TransactionActionResponse response =
                provider.getTransactionActionResponseFactory().createResponseForSignatureOnReceiptAction();
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        TransactionActionResponse response =
                provider.getTransactionActionResponseFactory().createResponseForApplicationSelection(applicationInformation);
        provider.continueTransaction(transaction, TransactionAction.APPLICATION_SELECTION, response);
    }

    protected void removeListeners() {
        provider.removeTransactionListener(this);
        provider.removeTransactionRegisterListener(this);
        provider.removeAccessoryComponentListener(this);
        provider.removeProviderComponentListener(this);
        provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * A decline code is set only when the tracker shows DECLINED, built from the transaction's
     * status details code; in every other state null is set. A tracker that has already finished
     * is left as it is. The tracker is completed before resetState unregisters from the provider.
     */
    protected void finishProcess() {
        if (!processDetailsTracker.isFinished()) {
            String declineCode = null;
            if (processDetailsTracker.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                declineCode = new DTOConversionHelper().createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());
            }
            processDetailsTracker.setDeclineCode(declineCode);
        }

        // The profiler message carries the transaction status, or notes that the run ended without
        // one, for example after a failed connect.
        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        processDetailsTracker.complete();
        resetState();
    }

    @Override
    public Accessory getAccessory() {
        return this.accessory;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return processDetailsTracker.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return this.transaction;
    }

    /**
     * Battery, card, key and state events from the reader are not used by this process.
     */
    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState state, int percentage) {
        //Do nothing
    }

    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent event) {
        //Do nothing
    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent event) {
        //Do nothing
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {
        //Do nothing
    }

    /**
     * Reader display text is turned into tracker information. For PIN updates the detail becomes
     * PROCESSING_WAITING_FOR_PIN and the text is rebuilt from the PIN information at the default
     * display size and current locale. Once the transaction has ENDED, updates are dropped so the
     * final result is not overwritten.
     */
    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType type, DisplayUpdateSupport displayUpdateSupport) {
        TransactionProcessDetailsStateDetails updatedStateDetails = processDetailsTracker.getDetails().getStateDetails();

        if (type == DisplayUpdateType.PIN) {
            updatedStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
            DefaultDisplayUpdateSupportFactory displayUpdateSupportFactory = new DefaultDisplayUpdateSupportFactory();
            lines = DefaultPinInformation.constructPINEntryText(displayUpdateSupportFactory.createPINDisplayUpdateSupport(displayUpdateSupport).getPinInformation(), LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);
        }

        if (transaction == null || transaction.getState() != TransactionState.ENDED) {
            // A pending-action detail is reported as plain PROCESSING with the new text; for
            // example a non-PIN update while PROCESSING_ACTION_REQUIRED publishes PROCESSING plus
            // the formatted lines.
            if (updatedStateDetails == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
                updatedStateDetails = TransactionProcessDetailsStateDetails.PROCESSING;
            }
            processDetailsTracker.updateDetailsWithInformation(updatedStateDetails, DisplayTextHelper.formatForDisplay(lines));
        }
    }

    /**
     * Callbacks for other transactions, or arriving before a transaction is stored, are ignored;
     * the reader is only disconnected if the transaction was never started.
     */
    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        if (this.transaction == null || !this.transaction.equals(transaction)) {
            return;
        }

        Log.i(TAG,"tx abort failure");
        if (disconnectOnAbort) {
            disconnectAccessory();
        }
    }

    /**
     * Besides the disconnect rule above, the stored transaction is replaced by the instance passed
     * in, so finishProcess reads its final status.
     */
    @Override
    public void onTransactionAbortSuccess(Transaction abortedTransaction) {
        if (this.transaction == null || !this.transaction.equals(abortedTransaction)) {
            return;
        }

        Log.i(TAG,"tx abort success");
        this.transaction = abortedTransaction;
        if (disconnectOnAbort) {
            disconnectAccessory();
        }
    }

    /**
     * The run ends through disconnectAccessory whether or not disconnectOnAbort is set.
     */
    @Override
    public void onTransactionAborted(Transaction transaction) {
        Log.d(TAG, "transaction aborted");
        disconnectAccessory();
    }

    /**
     * The tracker switches to PROCESSING_ACTION_REQUIRED at once, and the caller is told through
     * the event dispatcher. The listener field is read when the runnable runs, so removing the
     * listener before then drops the call. Credit/debit selection reaches only
     * BaseTransactionProcessListener listeners, and unlisted actions reach no one.
     */
    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action, final TransactionActionSupport transactionActionSupport) {
        Log.i(TAG,"tx action required");
        processDetailsTracker.updateStateWithPrompt(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED, ProcessInformationMapper.getTransactionType(transactionParameters));
        fireOnProcessThread(new Runnable() {
            @Override
            public void run() {
                final TransactionProcessListener listener = CardPresentTransactionProcess.this.listener;
                if (listener == null) {
                    return;
                }
                if (TransactionAction.CUSTOMER_SIGNATURE.equals(action)) {
                    listener.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.CUSTOMER_IDENTIFICATION.equals(action)) {
                    listener.onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
                    // The raw action support object is converted into the application list handed
                    // to the caller.
                    DefaultTransactionActionSupportFactory factory = new DefaultTransactionActionSupportFactory();
                    ApplicationSelectionTransactionActionSupport supportedApps = factory.createApplications(action, transactionActionSupport);
                    listener.onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction, supportedApps.getApplications());
                } else if (TransactionAction.CREDIT_DEBIT_SELECTION.equals(action) && listener instanceof BaseTransactionProcessListener) {
                    ((BaseTransactionProcessListener)listener).onCreditDebitSelectionRequired(CardPresentTransactionProcess.this, transaction);
                }
            }
        });
    }

    /**
     * Approved and declined both end the run here; the tracker's approved or declined state comes
     * from onTransactionStateChange.
     */
    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d(TAG, "transaction approved");
        disconnectAccessory();
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        Log.d(TAG, "transaction declined");
        disconnectAccessory();
    }

    /**
     * An INCONCLUSIVE transaction status makes the failure be recorded as inconclusive before the
     * reader is disconnected.
     */
    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        Log.d(TAG, "transaction failure");
        ProcessDetailsTracker detailsTracker = processDetailsTracker;
        boolean inconclusive = false;
        if (transaction.getStatus() == TransactionStatus.INCONCLUSIVE) {
            inconclusive = true;
        }

        detailsTracker.failWithError(error, inconclusive, ProcessInformationMapper.getTransactionType(transactionParameters));
        disconnectAccessory();
    }

    /**
     * Only a failure for this run's own session identifier counts; a null identifier never
     * matches.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(TAG, "tx lookup failure=" + error);
            processDetailsTracker.failWithError(error, false, ProcessInformationMapper.getTransactionType(transactionParameters));
            disconnectAccessory();
        }
    }

    /**
     * On a match the transaction is stored and handed to the tracker before the MOTO marking and
     * the reader update; the abort check for this path happens inside startAccessoryUpdate.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(TAG, "tx lookup success");
            this.transaction = transaction;
            this.processDetailsTracker.setTransaction(transaction);
            persistTransactionData();
            startAccessoryUpdate();
        }
    }

    /**
     * No transaction exists yet, so the error is recorded and the connected reader disconnected
     * without any provider abort.
     */
    @Override
    public void onTransactionRegisterFailure(MposError error) {
        Log.i(TAG, error.getDeveloperInfo());
        Log.i(TAG, "tx registration failure="+error);
        processDetailsTracker.failWithError(error, false, ProcessInformationMapper.getTransactionType(transactionParameters));
        disconnectAccessory();
    }

    /**
     * Abort checkpoint: the registered transaction is neither stored nor started when an abort was
     * already requested.
     */
    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i(TAG, "tx registration success");
        this.transaction = transaction;
        this.processDetailsTracker.setTransaction(transaction);
        // Only listeners of the registration type are told about the new transaction, on the event
        // dispatcher; the transaction is read from the field when the runnable runs.
        if (listener instanceof TransactionProcessWithRegistrationListener) {
            fireOnProcessThread(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener)listener).onRegistered(CardPresentTransactionProcess.this, CardPresentTransactionProcess.this.transaction);
                }
            });
        }

        persistTransactionData();
        startAccessoryUpdate();
    }

    /**
     * Maps each transaction state to a process state and detail, starting from
     * PROCESSING/PROCESSING. A null state is ignored. IDLE updates the abortable flag but leaves
     * the tracker untouched. Example: ENDED with status DECLINED publishes DECLINED/DECLINED,
     * which later makes finishProcess build a decline code.
     */
    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean isAborted) {
        if (transactionState == null) {
            return;
        }

        Log.d(TAG,"--> Transaction State: "+transactionState+" status:"+transaction.getStatus()+" status code:"+transaction.getStatusDetails().getCode().name());
        TransactionProcessDetailsState processState = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING;

        updateAbortable(transactionState);

        switch (transactionState) {
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case UNKNOWN:
                processState = TransactionProcessDetailsState.FAILED;
                processStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
            case IDLE:
                return;
            case AWAITING_CARD:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_REMOVAL:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_PIN:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_COMPLETION:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            case ENDED:
                // An ENDED transaction whose status matches none of these checks stays at
                // PROCESSING/PROCESSING.
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.APPROVED;
                    processStateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                } else if (TransactionStatus.ACCEPTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ACCEPTED;
                    processStateDetails = TransactionProcessDetailsStateDetails.ACCEPTED;
                } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.DECLINED;
                    processStateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ABORTED;
                    processStateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.FAILED;
                    processStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                } else if (TransactionStatus.INCONCLUSIVE.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.INCONCLUSIVE;
                    processStateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                }
                break;
            case AWAITING_CARD_DATA_INPUT:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_DATA_INPUT;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_DATA_INPUT;
                break;
            case AWAITING_ADDRESS_INPUT:
                processState = TransactionProcessDetailsState.WAITING_FOR_ADDRESS_INPUT;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_ADDRESS_INPUT;
                break;
            case AWAITING_VERIFICATION_RESULTS_CONFIRMATION:
                processState = TransactionProcessDetailsState.WAITING_FOR_VERIFICATION_DATA_CONFIRMATION;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_VERIFICATION_RESULTS_CONFIRMATION;
                break;
        }
        processDetailsTracker.updateState(processState, processStateDetails);
    }

    /**
     * Clears the listener both here and in the tracker, so neither dispatched runnables nor
     * tracker updates reach the old listener.
     */
    @Override
    public void removeTransactionProcessListener() {
        this.listener = null;
        if (this.processDetailsTracker != null) {
            this.processDetailsTracker.setListener(null);
        }
    }

    /**
     * Returns false when an abort was already requested or the current transaction state forbids
     * it. Otherwise it returns true even when nothing can be stopped yet; the abortRequested flag
     * then takes effect at the next checkpoint.
     */
    @Override
    public boolean requestAbort() {
        Log.i(TAG, "transaction=" + transaction + " accessory=" + accessory + " details=" + processDetailsTracker.getDetails());

        if (abortRequested) {
            return false;
        }

        if (!abortable) {
            return false;
        }

        abortRequested = true;
        Log.d(TAG, "abort requested and will be processed");

        // While connecting, a running connect is cancelled first; only when that is not possible
        // is a running update cancelled, and only in its checking or updating details.
        if (processDetailsTracker.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
            TransactionProcessDetailsStateDetails stateDetails = processDetailsTracker.getDetails().getStateDetails();
            if (connectProcess != null && connectProcess.canBeAborted()) {
                Log.d(TAG, "cancelling connect to accessory");
                connectProcess.requestAbort();
            } else if ((stateDetails == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE || stateDetails == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING) && updateProcess != null && updateProcess.canBeAborted()){
                Log.d(TAG, "cancelling accessory update");
                updateProcess.requestAbort();
            }
        } else if (processDetailsTracker.getDetails().getState() == TransactionProcessDetailsState.PREPARING && stepsRunner != null) {
            Log.d(TAG, "aborting process steps");
            stepsRunner.abort();
        } else if (transaction != null && Helper.isInEnum(processDetailsTracker.getDetails().getStateDetails(),
                new TransactionProcessDetailsStateDetails[]{
                        TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION,
                        TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_ADDRESS_INPUT,
                        TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_DATA_INPUT,
                        TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_VERIFICATION_RESULTS_CONFIRMATION})) {
            Log.d(TAG,"aborting transaction");
            abortTransaction(null);
        } else if (transaction != null && processDetailsTracker.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
            switch (transaction.getState()) {
                case AWAITING_SIGNATURE:
                    Log.d(TAG,"aborting transaction during signature");
                    continueWithCustomerSignature(null, false);
                    break;
                case AWAITING_IDENTIFICATION:
                    Log.d(TAG,"aborting transaction during customer identification");
                    continueWithCustomerIdentityVerified(false);
                    break;
                case AWAITING_CREDIT_DEBIT_SELECTION:
                case AWAITING_APPLICATION_SELECTION:
                    Log.d(TAG,"aborting transaction during application/creditDebit selection");
                    abortTransaction(null);
                    break;
            }
        } else {
            // The flag stays set, so the next checkpoint in the flow ends the run.
            Log.d(TAG, "nothing to abort at the moment, will quit gracefully");
        }

        return true;
    }

    /**
     * The tracker gets the same listener, so state updates and direct calls go to one place.
     */
    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        this.listener = listener;
        if (processDetailsTracker != null) {
            processDetailsTracker.setListener(this.listener);
        }
    }

    /**
     * Resets the profiler for this mode and begins the measurement, marks a card process as
     * ongoing (cleared again in resetState) and then starts connecting; everything after that is
     * driven by callbacks.
     */
    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, transactionMode);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process " + TAG);

        this.processTracker.setCardProcessOngoing(true);
        ensureAccessoryConnected();
    }
}
