/*
 * Implements the provider that sits between the public API and the online and offline processors,
 * workflows and storage built from ProviderOptions. Most public operations run on a bolts
 * background task, report through mInternalEventQueue, and attach a continuation that turns a
 * faulted or cancelled task into the matching failure event. mResourceHandler records which
 * accessories are attached to a workflow or a transaction, and these busy checks gate new
 * accessory and transaction work. Starting a card transaction goes from precondition checks,
 * through an optional offline configuration check and an update check, to card resolution, and
 * ends in returnTransactionSuccess or returnTransactionFailure. Those two methods clear the
 * transaction's links. Profiler measurements are begun and ended around most operations and
 * persisted from the PROVIDER trigger source.
 */
package io.mpos.shared.provider;

import bolts.Continuation;
import bolts.Task;

import io.mpos.net.tls.Callback;
import io.mpos.logging.RemoteLoggingManager;
import io.mpos.offline.config.OfflineModuleStatusResult;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.CreateTransactionListener;
import io.mpos.operations.listeners.FilterListener;
import io.mpos.operations.listeners.PaymentListener;
import io.mpos.operations.listeners.PaymentWhitelistListener;
import io.mpos.operations.listeners.ReceiptListener;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.ReverseListener;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.operations.listeners.PrepareTransactionListener;
import io.mpos.receipts.DefaultReceiptFactory;
import io.mpos.receipts.ReceiptLocalizationLoader;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.processing.AbortReasonMapper;
import io.mpos.processing.ProcessingOptions.Feature;
import io.mpos.workflow.AccessoryOperation;
import io.mpos.workflow.WorkflowAbort;
import io.mpos.internal.workflows.WorkflowFactory;
import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.internal.workflows.accessory.AuthenticationWorkflow;
import io.mpos.accessory.update.AccessoryStateUpdateWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.OfflineWorkflowBase;
import io.mpos.workflows.OfflineConfigurationWorkflow;
import io.mpos.workflows.OfflineConfigurationLoadWorkflow;
import io.mpos.workflows.SubmitMetricsWorkflow;
import io.mpos.workflows.SubmitTransactionsWorkflow;
import io.mpos.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.workflow.transaction.TransactionWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.HardResetter;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.shared.provider.configuration.OnlineConfiguration;
import io.mpos.shared.provider.listener.SubmitMetricsBatchListener;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.shared.provider.listener.SynchronizeConfigurationListener;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.DefaultTransactionActionResponseDataFactory;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import static io.mpos.accessories.AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED;
import static io.mpos.errors.ErrorType.ACCESSORY_BUSY;
import static io.mpos.errors.ErrorType.ACCESSORY_ERROR;
import static io.mpos.errors.ErrorType.ACCESSORY_REQUIRES_UPDATE;
import static io.mpos.errors.ErrorType.PARAMETER_INVALID;
import static io.mpos.errors.ErrorType.SERVER_INVALID_RESPONSE;
import static io.mpos.errors.ErrorType.TRANSACTION_INVALID;

/**
 * Fields such as mInternalEventQueue, mOnlineConfiguration, mOfflineConfiguration,
 * mStorageManager, mAccessories, mWhitelistCache, mServiceConfig, sLocale and the six processor
 * fields are not declared in this class, so they come from AbstractProvider. Methods here reassign
 * several of them. Listeners and continuations read those fields when they run, not when they were
 * created.
 */
public class DefaultProvider extends AbstractProvider {

    /**
     * Instance field used only as the tag argument for Log calls.
     */
    private final String TAG = "DefaultProvider";
    /**
     * Static, so one value is shared by every provider instance in the process. Reads go through
     * getProviderLocalConfiguration, which hands out a copy. Writes go through
     * setProviderLocalConfiguration, which ignores them unless debugBuild is true.
     */
    private static ProviderLocalConfiguration providerLocalConfiguration = new ProviderLocalConfiguration();
    /**
     * Static and set from the toolkit in each constructor call, so the most recently constructed
     * provider decides whether setProviderLocalConfiguration takes effect. It stays false until
     * the first provider is constructed.
     */
    private static boolean debugBuild;

    /**
     * Shared Profiler singleton. The constructor registers this provider with it. Measurement
     * begin and end calls are spread across callbacks, so a category opened in one method is often
     * closed in another.
     */
    private Profiler mProfiler = Profiler.getInstance();

    /**
     * Replaced wholesale by setProviderOptions. updateAccessoryAfterAuthentication and
     * setupRemoteLogging read it at call time, so they see the latest options.
     */
    private ProviderOptions mProviderOptions;
    /**
     * Replaced with a fresh instance by hardReset. Callbacks still running from before the reset
     * detach workflows and transactions from the new, empty handler, because they read this field
     * rather than a captured copy.
     */
    private ResourceHandler mResourceHandler;
    private TransactionActionSupportFactory mTransactionActionSupportFactory;
    private TransactionActionResponseFactory mTransactionActionResponseDataFactory;
    private PaymentDetailsFactory mPaymentDetailsFactory;
    /**
     * Read each time a workflow is created, so setWorkflowFactory affects only workflows created
     * after the call.
     */
    private WorkflowFactory mWorkflowFactory;

    /**
     * At most one remote logging manager is held at a time. setupRemoteLogging and
     * setProviderOptions stop and drop the previous one through cleanupLogger.
     */
    private RemoteLoggingManager mRemoteLoggingManager;

    /**
     * Has an empty body; calling it changes no state.
     */
    public void onUncaughtExceptionThrown() {

    }

    /**
     * Construction order matters. Options are stored first because the processors read them. Both
     * configuration objects exist before the receipt factory and processors, which receive them by
     * reference. The storage manager is created before the offline transaction and query
     * processors, which take it as an argument. A null providerOptions fails at the first log
     * line.
     */
    public DefaultProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        super(platformToolkit);

        Log.i(TAG, "Created Provider using: " + providerOptions.getProviderMode());

        // Writes the static debugBuild flag, which gates setProviderLocalConfiguration for every
        // instance.
        debugBuild = platformToolkit.isDebugBuild();

        mProviderOptions = providerOptions;
        // Supported actions and mode are copied out of the options here and again in
        // setProviderOptions, so the two stay consistent only through those two methods.
        mSupportedActions = providerOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        // The three factories are created once and returned by the getters as the same instances
        // for the life of the provider.
        mPaymentDetailsFactory = new DefaultPaymentDetailsFactory();
        mTransactionActionResponseDataFactory = new DefaultTransactionActionResponseDataFactory();
        mTransactionActionSupportFactory = new DefaultTransactionActionSupportFactory();
        mResourceHandler = new ResourceHandler();

        // config
        mOnlineConfiguration = new OnlineConfiguration();
        mOfflineConfiguration = new OfflineConfiguration();

        // receipt
        ReceiptLocalization receiptLocalization = new ReceiptLocalizationLoader(AssetsHandler.getInstance()).loadLocalization(sLocale);
        // The receipt factory reads sLocale once, at construction. It also gets the offline
        // configuration object, which synchronizeConfiguration fills in place.
        mReceiptFactory = new DefaultReceiptFactory(sLocale, receiptLocalization, mOfflineConfiguration);

        // Passes this provider to the helper; setProviderOptions rebuilds it with the same
        // arguments but the new options.
        mStorageManager = ProviderHelper.createStorageManager(mProviderOptions, mPlatformToolkit.getDeviceInformation(), this);

        // Default factory. Tests or callers can swap it later through setWorkflowFactory.
        mWorkflowFactory = new WorkflowFactory();

        // accessory processor
        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        // The offline accessory processor is bound to mOfflineConfiguration, the same object
        // synchronizeConfiguration fills, so later loads are visible to it without rebuilding.
        mOfflineAccessoryProcessor = ProviderHelper.createOfflineAccessoryProcessor(mOfflineConfiguration, this, mProviderOptions);

        // transactionprocessor
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        // The offline transaction processor also receives the storage manager and receipt factory
        // built just above. Reordering these lines would hand it null references.
        mOfflineTransactionProcessor = ProviderHelper.createOfflineTransactionProcessor(mOfflineConfiguration, this, mStorageManager, mReceiptFactory, providerOptions);

        // transactionqueryprocessor
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        // The offline query processor needs the same storage manager and receipt factory, so
        // stored transactions can be queried and receipts rendered without the online service.
        mOfflineTransactionQueryProcessor = ProviderHelper.createOfflineTransactionQueryProcessor(this, mStorageManager, mReceiptFactory, providerOptions);

        // Tags later profiler data with this provider and the PROVIDER trigger source, which
        // persistFromTriggerSource and resetFromTriggerSource use throughout the class.
        mProfiler.setProvider(this);
        mProfiler.setTriggerSource(Profiler.TriggerSource.PROVIDER);
    }

    /**
     * Returns the live configuration object, not a copy. invalidate calls made by
     * setProviderOptions or hardReset are visible through the returned reference.
     */
    public Configuration getOnlineConfiguration() {
        return mOnlineConfiguration;
    }

    public Configuration getOfflineConfiguration() {
        return mOfflineConfiguration;
    }

    /**
     * Loads the offline configuration through OfflineConfigurationLoadWorkflow and reports whether
     * offline processing is enabled. The load is handed the online transaction and accessory
     * processors, so it is not confined to local storage.
     */
    public void synchronizeConfiguration(final SynchronizeConfigurationListener listener) {
        // The listener is validated before the profiler measurement starts, so a rejected call
        // leaves no open SYNCHRONIZE_CONFIGURATION measurement.
        ParameterValidator.checkNull(Arrays.asList(listener), Arrays.asList("listener"));

        mProfiler.beginMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration");
        // getLocale() is read once here, so a locale change during the load does not affect this
        // run.
        OfflineConfigurationLoadWorkflow offlineLoadConfigurationWorkflow = new OfflineConfigurationLoadWorkflow(mOfflineConfiguration, mStorageManager, getLocale(),
                mTransactionProcessor, mAccessoryProcessor);
        // Both branches end the measurement, notify the listener, and only then persist the
        // profiler. Data recorded by the listener's own work is therefore included in the
        // persisted batch.
        offlineLoadConfigurationWorkflow.load(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mProfiler.endMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration completed");
                listener.onSynchronizationConfigurationFailure(error);
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
            }

            @Override
            public void onSuccess(Configuration result) {
                mProfiler.endMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration completed");
                // The load workflow has copied the result into mOfflineConfiguration, the object the
                // offline processors hold.

                OfflineModuleStatus offlineModuleStatus;
                // The module status comes from a single feature flag of the freshly loaded offline
                // configuration. If OFFLINE_TRANSACTION_PROCESSING is supported, the result is
                // ENABLED; otherwise it is DISABLED, even though the load itself succeeded.
                if (mOfflineConfiguration.getProcessingOptionsContainer().supportsFeature(Feature.OFFLINE_TRANSACTION_PROCESSING)) {
                    offlineModuleStatus = OfflineModuleStatus.ENABLED;
                } else {
                    offlineModuleStatus = OfflineModuleStatus.DISABLED;
                }

                // The status is wrapped in a result object before it is passed on. Failure paths
                // never build one.
                OfflineModuleStatusResult offlineModuleStatusResult = new OfflineModuleStatusResult(offlineModuleStatus);
                listener.onSynchronizationConfigurationSuccess(offlineModuleStatusResult);
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
            }
        });
    }

    /**
     * Returns the accessory object at once, before any connection attempt. The outcome arrives
     * later through onAccessoryConnectSuccess or onAccessoryConnectFailure on the internal event
     * queue.
     */
    @Override
    public Accessory connectToAccessory(final AccessoryParameters accessoryParameters) {
        Log.t(TAG, "connectToAccessory(...) with accessoryParameters=" + accessoryParameters);
        Log.t(TAG, "Create communication module...");
        Log.t(TAG, "Create accessory...");
        // The cast runs on the caller's thread. If the toolkit returns something other than an
        // AbstractAccessory, a ClassCastException reaches the caller and no connect is attempted.
        final AbstractAccessory accessory = (AbstractAccessory) mPlatformToolkit.createAccessory(accessoryParameters);
        // Provider, locale and idle text are set before connect starts, so the accessory has them
        // during the connection handshake.
        accessory.setProvider(this);
        accessory.setLocale(accessoryParameters.getLocale());
        accessory.setIdleScreenText(accessoryParameters.getIdleText());

        // Clears earlier PROVIDER-triggered profiler data, so this connection starts a fresh
        // measurement batch.
        mProfiler.resetFromTriggerSource(Profiler.TriggerSource.PROVIDER);
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connecting to accessory '" + accessoryParameters.getAccessoryFamily().name() + "'");

        // connect itself is issued from a background thread. The continuation below handles
        // failures thrown while starting it. Errors reported through the listener take the
        // listener path instead.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Log.t(TAG, "Connect to accessory...");
                // The accessory goes into the connecting set before connect is called, so
                // hardReset or cancelConnectToAccessory can find it while the attempt is running.
                // The set is a synchronized HashSet, because background tasks and callbacks add
                // and remove entries.
                mConnectingToAccessories.add(accessory);
                accessory.connect(new SuccessFailureListener() {
                    @Override
                    public void onFailure(MposError mposError) {
                        // On failure the accessory is removed from the connecting set, the
                        // resource handler and the provider's accessory list. The profiler is
                        // persisted before the event is posted, so a listener that reconnects
                        // starts clean.
                        mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_CONNECT, mposError.toString());
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);

                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

                        mInternalEventQueue.onAccessoryConnectFailure(mposError);
                    }

                    @Override
                    public void onSuccess(Object connectionInformation) {
                        // The profiler is not persisted on success, unlike failure. Measurements
                        // keep accumulating and are tied to this accessory through setAccessory.
                        mProfiler.endMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connection established to accessory");

                        mProfiler.setAccessory(accessory);

                        // Moves the accessory from the connecting set into the connected
                        // bookkeeping before posting success, so listeners that immediately start
                        // a transaction find it registered.
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.addConnectedAccessory(accessory);
                        addAccessory(accessory);

                        mInternalEventQueue.onAccessoryConnectSuccess(accessory);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // Runs after call() returns or throws. Only a thrown exception or a cancellation
                // produces a failure here. The accessory is dropped from the connecting set, and
                // the error wraps the task's exception.
                if (task.isCancelled() || task.isFaulted()) {
                    mConnectingToAccessories.remove(accessory);
                    // onAccessoryConnectFailure takes no accessory argument, so the listener
                    // cannot tell which accessory failed on this path.
                    mInternalEventQueue.onAccessoryConnectFailure(new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
        // The object returned may later fail to connect. Callers should wait for the connect event
        // before using it.
        return accessory;
    }

    /**
     * Refreshes accessory information such as battery state in the background and posts a battery
     * bus event on success. It emits no event-queue callback on any path.
     */
    @Override
    public void updateAccessoryState(final Accessory accessory) {
        Log.t(TAG, "updateAccessoryState");
        // A null accessory, or one already attached to a workflow or transaction, is rejected with
        // only a log warning. The caller gets no callback in these cases.
        if (accessory == null) {
            Log.w(TAG, "Can't update the state of the given accessory, it's null!");
            return;
        }

        // Refuses to start while another workflow holds the accessory, so two workflows never
        // share the device.
        if (mResourceHandler.isAccessoryInWorkflow(accessory)) {
            Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
            return;
        }

        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
            return;
        }

        // No continuation is attached, so an exception thrown inside this task produces no event.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                // The cast to AbstractPaymentAccessory happens inside the background task, so a
                // non-payment accessory throws there rather than on the caller's thread.
                final AccessoryStateUpdateWorkflow accessoryStateWorkflow = mWorkflowFactory.createAccessoryStateWorkflow((AbstractPaymentAccessory) accessory);
                // Attaches the workflow before fetching, so concurrent update, disconnect or
                // transaction start calls see the accessory as busy until a callback detaches it.
                mResourceHandler.attachWorkflow(accessoryStateWorkflow, accessory);

                // Success and failure callbacks both detach the workflow. Failure additionally
                // logs the error without telling the caller.
                accessoryStateWorkflow.fetchInformation(new GenericOperationSuccessFailureListener<AccessoryOperation, Accessory>() {
                    @Override
                    public void onOperationFailure(AccessoryOperation operation, MposError mposError) {
                        Log.w(TAG, "Can't update the state of the given accessory error=" + mposError);
                        // Detaches using the operation passed to the callback, which is expected
                        // to be the workflow attached above.
                        mResourceHandler.detachWorkflow(operation, accessory);
                    }

                    @Override
                    public void onOperationSuccess(AccessoryOperation operation, Accessory updatedAccessory) {
                        // The battery event uses the captured accessory, not the callback's
                        // updatedAccessory. The workflow is detached through updatedAccessory.
                        BusProvider.getInstance().post(new AccessoryBatteryStateChangedBusEvent(accessory, accessory.getBatteryState(), accessory.getBatteryLevel()));
                        mResourceHandler.detachWorkflow(operation, updatedAccessory);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Cancels a connection that is still in progress. It reports through
     * onAccessoryCancelConnectSuccess or onAccessoryCancelConnectFailure.
     */
    @Override
    public void cancelConnectToAccessory(final Accessory accessory) {
        Log.t(TAG, "cancelConnectToAccessory");
        // A null accessory is reported as PARAMETER_INVALID with a null accessory in the event,
        // then the method returns.
        if (accessory == null) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(null, new DefaultMposError(PARAMETER_INVALID, "Provider#cancelConnectToAccessory required an accessory"));
            return;
        }

        // The later disconnect call needs an AbstractAccessory, so other implementations are
        // rejected up front with PARAMETER_INVALID.
        if (!(accessory instanceof AbstractAccessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(PARAMETER_INVALID, "Provider#cancelConnectToAccessory requires an AbstractAccessory instance"));
            return;
        }

        if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
        }

        // An accessory that already reports CONNECTED cannot be cancelled. Callers must use
        // disconnectFromAccessory instead, and this branch returns ACCESSORY_ERROR.
        if (accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(ACCESSORY_ERROR, "Provider#cancelConnectToAccessory accessory is already connected."));
            return;
        }

        // Cancellation is done by calling disconnect on the half-connected accessory in the
        // background.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onFailure(MposError mposError) {
                        mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, mposError);
                    }

                    @Override
                    public void onSuccess(Object connectionInformation) {
                        // The connecting set is updated only on success. A disconnect failure
                        // leaves the accessory listed as connecting, so hardReset will still try
                        // to cancel it.
                        mConnectingToAccessories.remove(accessory);
                        mInternalEventQueue.onAccessoryCancelConnectSuccess(accessory);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // A task fault also removes the accessory from the connecting set before reporting
                // failure, so the set does not keep an entry whose cancel attempt crashed.
                if (task.isCancelled() || task.isFaulted()) {
                    mConnectingToAccessories.remove(accessory);
                    mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });

    }

    /**
     * Disconnects a connected accessory in the background. On success it removes the accessory
     * from the resource handler and from the provider's list before posting
     * onAccessoryDisconnectSuccess.
     */
    @Override
    public void disconnectFromAccessory(final Accessory accessory) {
        // A null accessory only logs a warning; no event is posted.
        if (accessory == null) {
            Log.w(TAG, "Can't disconnect from given accessory, it's null!");
            return;
        }

        // The cast to AbstractAccessory happens inside this task. A non-AbstractAccessory throws
        // there, faults the task, and the continuation turns it into onAccessoryDisconnectFailure.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The busy check runs in the background, unlike cancelConnectToAccessory, where
                // the checks run on the caller's thread. A busy accessory yields ACCESSORY_BUSY
                // and no disconnect attempt.
                if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
                    mInternalEventQueue.onAccessoryDisconnectFailure(accessory, new DefaultMposError(ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
                    return null;
                }

                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onFailure(MposError mposError) {
                        mInternalEventQueue.onAccessoryDisconnectFailure(accessory, mposError);
                    }

                    @Override
                    public void onSuccess(Object connectionInformation) {
                        // Bookkeeping is removed before the event is posted, so a listener sees
                        // the accessory as gone when it is notified.
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);
                        mInternalEventQueue.onAccessoryDisconnectSuccess(accessory);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // The failure event uses the task's exception wrapped in DefaultMposError. The
                // accessory stays registered, because removal happens only in the success
                // callback.
                if (task.isCancelled() || task.isFaulted()) {
                    mInternalEventQueue.onAccessoryDisconnectFailure(accessory, new DefaultMposError(task.getError()));
                }
                return null;

            }
        });
    }

    /**
     * The online variant: it pairs the online accessory processor with mOnlineConfiguration.
     * checkUpdateRequirementForAccessoryOffline uses the offline pair after a configuration check.
     */
    @Override
    public void checkUpdateRequirementForAccessory(Accessory accessory) {
        internalCheckUpdateRequirementForAccessory(mAccessoryProcessor, mOnlineConfiguration, accessory);
    }

    /**
     * Uses the online accessory and transaction processors. The shared implementation decides
     * whether authentication runs first.
     */
    @Override
    public void updateAccessory(Accessory accessory) {
        internalUpdateAccessory(mAccessoryProcessor, mTransactionProcessor, accessory);
    }

    /**
     * Provisioning has no offline variant here, and the fetched whitelist is written into
     * mOnlineConfiguration.
     */
    @Override
    public void provisionAccessory(Accessory accessory) {
        internalProvisionAccessory(mAccessoryProcessor, accessory);
    }

    /**
     * All precondition checks and setup run on a background task. Anything thrown there, including
     * a cast of a non-DefaultTransaction, becomes returnTransactionFailure through the
     * continuation.
     */
    @Override
    public void startTransaction(final Transaction transaction, final Accessory accessory) {
        // Runs startTransaction_queued on the background thread. The bolts task completes when
        // that method returns, not when the transaction finishes.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                startTransaction_queued(transaction, accessory);
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // returnTransactionFailure casts to DefaultTransaction and clears it, so the
                // caller always gets a terminal transaction event even when setup crashes.
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Runs an account-based transaction without a card accessory. The transaction is attached to
     * the resource handler synchronously, before the background task starts, so
     * isAnyTransactionOngoing is already true when this method returns.
     */
    @Override
    public void executeTransaction(final Transaction transaction, final AccountParameters accountParameters) {
        // attach transaction to resource handler
        mResourceHandler.attachTransaction(transaction);
        // Workflow creation and start happen in the background. A fault reports
        // onTransactionFailure with a null transaction, because the continuation does not pass the
        // transaction.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                // workflow
                final AccountTransactionWorkflow accountTransactionWorkflow = ProviderHelper.createAlternativeMethodTransactionWorkflow(mProfiler, getLocale(), mTransactionProcessor,
                        mTransactionQueryProcessor);
                // Registers the account workflow as the abort handler with no interaction.
                // abortTransaction can therefore cancel it, and a TransactionStateChangedBusEvent
                // is posted if abortability changed.
                updateTransactionWorkflows((DefaultTransaction) transaction, null, accountTransactionWorkflow);


                // start workflow
                accountTransactionWorkflow.startWithAccount(transaction, accountParameters, getLocale(), new TransactionListener() {
                    // Abort results are forwarded unchanged. Terminal outcomes below forward first
                    // and then clear, which is the reverse of returnTransactionFailure, where the
                    // clear comes before the event.
                    @Override
                    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
                        mInternalEventQueue.onTransactionAbortFailure(transaction, error);
                    }

                    @Override
                    public void onTransactionAbortSuccess(Transaction transaction) {
                        mInternalEventQueue.onTransactionAbortSuccess(transaction);
                    }

                    @Override
                    public void onTransactionAborted(Transaction transaction) {
                        mInternalEventQueue.onTransactionAborted(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    // Has an empty body, so action-required requests from the account workflow are
                    // not forwarded to the caller.
                    @Override
                    public void onTransactionActionRequired(Transaction transaction, final TransactionAction transactionAction, final TransactionActionSupport actionSupport) {
                    }

                    // Each terminal callback posts its event and then calls clearTransaction. That
                    // detaches the transaction from the resource handler and persists the
                    // profiler.
                    @Override
                    public void onTransactionApproved(Transaction transaction) {
                        mInternalEventQueue.onTransactionApproved(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionDeclined(Transaction transaction) {
                        mInternalEventQueue.onTransactionDeclined(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionFailure(Transaction transaction, MposError error) {
                        mInternalEventQueue.onTransactionFailure(transaction, error);
                        clearTransaction((DefaultTransaction) transaction);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // The continuation reports a failure for the whole execute call but leaves the
                // attached transaction in the resource handler.
                if (task.isCancelled() || task.isFaulted()) {
                    mInternalEventQueue.onTransactionFailure(null, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Answers an action requested earlier through onTransactionActionRequired. It ends the
     * TRANSACTION_PROCESSING_ACTION_REQUIRED measurement begun when the card workflow raised the
     * action.
     */
    @Override
    public void continueTransaction(final Transaction transaction, final TransactionAction transactionAction, final TransactionActionResponse transactionActionResponse) {
        // The measurement is ended before the ongoing check, so it closes even when the call is
        // rejected.
        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required completed");

        //in case there is no active transaction atm
        if (!mResourceHandler.isAnyTransactionOngoing()) {
            // The check is global: it passes if any transaction is ongoing, not necessarily this
            // one. A rejected call runs returnTransactionFailure, which clears this transaction
            // and posts a terminal event.
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        // The response is delivered in the background. If the transaction has no interaction, or
        // it is not a DefaultTransaction, the exception faults the task and the continuation fails
        // the transaction.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The interaction was set by updateTransactionWorkflows; for card transactions it
                // is the TransactionWorkflow itself.
                final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                defaultTransaction.getWorkflowInteraction().continueWithAction(transactionAction, transactionActionResponse);
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // A failure here ends the transaction, not just the action.
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });

    }

    /**
     * Shortcut that treats the abort as merchant-initiated.
     */
    @Override
    public void abortTransaction(Transaction transaction) {
        abortTransaction(transaction, AbortReason.MERCHANT_ABORTED);
    }

    /**
     * Chooses one of three abort paths. Example: an INITIALIZED transaction with no abort workflow
     * that the resource handler does not list as ongoing takes case 1 and is aborted through the
     * processor's refund call. Once a workflow is registered, only MERCHANT_ABORTED is accepted,
     * and any other reason yields PARAMETER_INVALID through onTransactionAbortFailure.
     */
    @Override
    public void abortTransaction(final Transaction transaction, final AbortReason abortReason) {
        // case 1 - initialized, no abort workflow yet
        if (isTransactionNotOngoingButInitialized(transaction)) {
            // The abort reason is applied to the transaction only in case 1, before the processor
            // call. Cases 2 and 3 never pass the reason to the transaction.
            AbortReasonMapper.applyAbort(abortReason, (DefaultTransaction) transaction);
            abortInitializedTransaction(transaction);
            return;
        }

        // case 2 - no transaction ongoing
        if (!mResourceHandler.isAnyTransactionOngoing()) {
            // Case 2 reports a transaction failure rather than an abort failure. Through
            // returnTransactionFailure it also clears the transaction, and the posted event
            // depends on its status.
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        // case 3 - transaction ongoing
        if (abortReason != AbortReason.MERCHANT_ABORTED) {
            // Once a workflow runs, non-merchant reasons are rejected without touching the
            // transaction.
            returnTransactionAbortFailure(transaction, new DefaultMposError(PARAMETER_INVALID, "transaction already started, only AbortReason.MERCHANT_ABORTED allowed at this point"));
            return;
        }

        // The abort workflow is read inside the background task, so an abort that races with
        // transaction cleanup may find it already nulled.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                // The cast of a non-DefaultTransaction throws here and is reported through the
                // continuation as a transaction failure.
                final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                WorkflowAbort workflowAbort = defaultTransaction.getWorkflowAbort();

                // With no abort workflow, the transaction is failed with TRANSACTION_INVALID
                // instead of reporting an abort failure.
                if (workflowAbort == null) {
                    returnTransactionFailure(transaction, new DefaultMposError(TRANSACTION_INVALID, "transaction has no abort workflow"));
                    return null;
                }

                Log.t(TAG, "starting abort: " + defaultTransaction.getWorkflowAbort());

                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
                // Abort success means the request was accepted. The transaction's terminal outcome
                // arrives separately through the workflow's onTransactionAborted callback.
                workflowAbort.abort(new FailureSuccessListener() {
                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, mposError.toString());
                        returnTransactionAbortFailure(transaction, mposError);
                    }

                    @Override
                    public void success() {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                        returnTransactionAbortSuccess(defaultTransaction);
                    }
                });

                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });

    }

    /**
     * Captures a referenced transaction through the online processor's prepareTransaction call.
     * The result is reported as onCaptureTransactionApproved or onCaptureTransactionFailure.
     */
    @Override
    public void captureTransaction(final TransactionParameters transactionParameters) {
        // The measurement begins inside the background task, so the continuation's
        // endMeasurementWithError pairs with it when the processor call throws.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_CAPTURE,
                        "starting transaction capture, referenced transaction identifier '"
                                + transactionParameters.getReferencedTransactionIdentifier() + "'");
                // getLocale() is read on the background thread at call time.
                mTransactionProcessor.prepareTransaction(transactionParameters, getLocale(), new PrepareTransactionListener() {
                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, mposError.toString());
                        mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_CAPTURE,
                                "transaction capture, transaction identifier '" + transaction.getIdentifier() + "'");
                        mInternalEventQueue.onCaptureTransactionApproved(transactionParameters, transaction);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // A thrown exception is reported like a processor failure: the measurement ends
                // with an error, a capture failure is posted, and the profiler is persisted.
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, error.toString());
                    mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    @Override
    public void refundTransaction(TransactionParameters transactionParameters) {
        internalRefundTransaction(mTransactionProcessor, transactionParameters);
    }

    /**
     * Refunds without a card through the online processor's payTransaction call. The returned
     * status picks the event. APPROVED gives onRefundTransactionApproved and DECLINED gives
     * onRefundTransactionDeclined. Any other status, for example PENDING, gives
     * onRefundTransactionFailure with a null error and the returned transaction.
     */
    @Override
    public void refundTransactionWithoutCard(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund without card, referenced transaction identifier '" +
                        transactionParameters.getReferencedTransactionIdentifier() + "'");

                // The listener's failure passes a null transaction, while the unknown-status
                // branch passes a null error. Listeners must handle both shapes.
                mTransactionProcessor.payTransaction(transactionParameters, getLocale(), new PaymentListener() {
                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
                        mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund without card completed, transaction identifier '" + transaction.getIdentifier() + "'");
                        // equals is called on the status, so a null status from the processor
                        // throws inside the callback.
                        if (transaction.getStatus().equals(TransactionStatus.APPROVED)) {
                            mInternalEventQueue.onRefundTransactionApproved(transaction);
                        } else if (transaction.getStatus().equals(TransactionStatus.DECLINED)) {
                            mInternalEventQueue.onRefundTransactionDeclined(transaction);
                        } else {
                            mInternalEventQueue.onRefundTransactionFailure(transactionParameters, null, transaction);
                        }
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Tip adjustment is sent through the online processor's reverseTransaction call. Success is
     * reported as onTipAdjustTransactionApproved with the returned transaction.
     */
    @Override
    public void tipAdjustTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_TIP_ADJUST, "starting tip adjust on transaction, referenced transaction identifier '"
                        + transactionParameters.getReferencedTransactionIdentifier() + "'");
                // Failure events carry the original parameters, so the caller can match them to
                // its request.
                mTransactionProcessor.reverseTransaction(transactionParameters, getLocale(), new ReverseListener() {
                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_TIP_ADJUST, mposError.toString());
                        mInternalEventQueue.onTipAdjustTransactionFailure(transactionParameters, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_TIP_ADJUST, "transaction tip adjustment, transaction identifier '" + transaction.getIdentifier() + "'");
                        mInternalEventQueue.onTipAdjustTransactionApproved(transactionParameters, transaction);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_TIP_ADJUST, error.toString());
                    mInternalEventQueue.onTipAdjustTransactionFailure(transactionParameters, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Online variant; registerTransactionOffline uses the offline processor after a configuration
     * check.
     */
    @Override
    public void registerTransaction(TransactionParameters transactionParameters) {
        internalRegisterTransaction(mTransactionProcessor, transactionParameters);
    }

    /**
     * Looks up a transaction by session identifier through the online processor. A successful
     * lookup also starts remote logging if the response carries a logging session identifier.
     */
    @Override
    public void lookupTransactionWithSessionIdentifier(final String identifier) {
        // Validation runs on the caller's thread, before any background work or measurement.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(identifier), Arrays.asList("identifier"));

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with session identifier '" + identifier + "'");
                // The success branch does not persist the profiler, unlike the failure branch.
                // Measurements from the lookup stay pending for the transaction that follows.
                mTransactionProcessor.fetchTransactionById(identifier, new TransactionIdListener() {
                    @Override
                    public void failure(String sessionIdentifier, MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(sessionIdentifier, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(String sessionIdentifier, Transaction transaction, String remoteLoggingSessionIdentifier) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with session identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);
                        // Replaces any earlier remote logger. A null logging session identifier
                        // leaves none running.
                        setupRemoteLogging(remoteLoggingSessionIdentifier, transaction.getIdentifier());

                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierSuccess(sessionIdentifier, transaction);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError mposError = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                    mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(identifier, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Applies new options at runtime. The storage manager and all six processors are rebuilt, the
     * whitelist cache is invalidated, and remote logging is stopped. The configuration objects are
     * invalidated in place, not replaced, so the receipt factory and the new processors keep
     * sharing them. The receipt factory, resource handler and connected accessories are left as
     * they are.
     */
    @Override
    public void setProviderOptions(ProviderOptions providerOptions) {
        Log.i(TAG, "Changing provider options");

        // A null providerOptions throws on the next line after the field has already been
        // overwritten.
        mProviderOptions = providerOptions;
        mSupportedActions = providerOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        // The storage manager is rebuilt first, so the offline processors created below receive
        // the new instance.
        mStorageManager = ProviderHelper.createStorageManager(mProviderOptions, mPlatformToolkit.getDeviceInformation(), this);
        // Both configurations are invalidated in place. The offline configuration needs a new
        // synchronizeConfiguration load before offline work can rely on its content.
        mOnlineConfiguration.invalidate();
        mOfflineConfiguration.invalidate();
        mWhitelistCache.invalidate();

        // Rebuilt processors pick up the new options, device information and service
        // configuration. Work already running inside the old processors keeps its own references.
        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineAccessoryProcessor = ProviderHelper.createOfflineAccessoryProcessor(mOfflineConfiguration, this, providerOptions);
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionProcessor = ProviderHelper.createOfflineTransactionProcessor(mOfflineConfiguration, this, mStorageManager, mReceiptFactory, providerOptions);
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionQueryProcessor = ProviderHelper.createOfflineTransactionQueryProcessor(this, mStorageManager, mReceiptFactory, providerOptions);

        // If logging has been active before, clean it up
        cleanupLogger();
    }

    /**
     * Returns the options object as stored; setProviderOptions replaces the reference.
     */
    @Override
    public ProviderOptions getProviderOptions() {
        return mProviderOptions;
    }

    /**
     * Uploads stored offline transactions. The caller's listener is wrapped, so a metrics batch
     * submission starts before the caller is notified, whether or not the upload reported an
     * error.
     */
    public void submitTransactionsBatch(final SubmitTransactionsBatchListener listener) {
        ParameterValidator.checkNull(Arrays.asList(listener), Arrays.asList("listener"));

        // The workflow reads from the current storage manager's transaction storage and submits
        // through the online transaction processor.
        SubmitTransactionsWorkflow workflow = new SubmitTransactionsWorkflow(mTransactionProcessor, mStorageManager.getTransactionStorage(), new SubmitTransactionsBatchListener() {

            @Override
            public void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError mposError) {
                // submitMetricsBatch returns early if a metrics upload is already running, so
                // repeated transaction batches do not start parallel metrics uploads.
                submitMetricsBatch();
                listener.onSubmitTransactionsBatchCompleted(submittedTransactions, mposError);
            }
        });

        // run() is called on the caller's thread with no background task or continuation around
        // it, so anything it throws reaches the caller.
        workflow.run();
    }

    /**
     * Online variant; the filter parameters are null-checked on the caller's thread by
     * internalQueryTransaction.
     */
    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean returnReceipts, int offset, int limit) {
        internalQueryTransaction(mTransactionQueryProcessor, filterParameters, returnReceipts, offset, limit);
    }

    /**
     * Validation runs before delegation, so invalid identifiers are rejected on the caller's
     * thread for the online path.
     */
    @Override
    public void lookupTransactionWithTransactionIdentifier(String transactionIdentifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("identifier"));
        internalLookupTransactionWithTransactionIdentifier(mTransactionQueryProcessor, transactionIdentifier);
    }

    /**
     * Sends a customer receipt by email. Validation happens inside the background task, so invalid
     * arguments surface through the continuation as onCustomerReceiptSendFailure rather than on
     * the caller's thread.
     */
    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String emailAddress) {
        // The continuation uses the identifier from the call, while processor callbacks pass back
        // their own identifier argument.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                internalSendCustomerReceiptForTransaction(transactionIdentifier, emailAddress);
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    mInternalEventQueue.onCustomerReceiptSendFailure(transactionIdentifier, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    @Override
    public PaymentDetailsFactory getPaymentDetailsFactory() {
        return mPaymentDetailsFactory;
    }

    @Override
    public TransactionActionSupportFactory getTransactionActionSupportFactory() {
        return mTransactionActionSupportFactory;
    }

    @Override
    public TransactionActionResponseFactory getTransactionActionResponseFactory() {
        return mTransactionActionResponseDataFactory;
    }

    /**
     * Offline variants first run the offline configuration workflow. On failure they post the
     * operation's own failure event. On success they run the shared internal method with the
     * offline processor and mOfflineConfiguration.
     */
    public void checkUpdateRequirementForAccessoryOffline(final Accessory accessory) {
        // The configuration check callback receives the loaded configuration, but the success
        // branch uses mOfflineConfiguration directly.
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, error);
            }

            @Override
            public void onSuccess(Configuration result) {
                internalCheckUpdateRequirementForAccessory(mOfflineAccessoryProcessor, mOfflineConfiguration, accessory);
            }
        });
    }

    /**
     * Validates on the caller's thread before the configuration check, matching the online lookup.
     */
    public void lookupTransactionWithTransactionIdentifierOffline(final String transactionIdentifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("identifier"));
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(transactionIdentifier, error);
            }

            @Override
            public void onSuccess(Configuration result) {
                internalLookupTransactionWithTransactionIdentifier(mOfflineTransactionQueryProcessor, transactionIdentifier);
            }
        });
    }

    /**
     * Parameters are captured as finals, so the failure event can echo offset and limit back to
     * the caller.
     */
    public void queryTransactionsOffline(final FilterParameters filterParameters, final boolean returnReceipts, final int offset, final int limit) {
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mInternalEventQueue.onQueryTransactionsFailure(filterParameters, returnReceipts, offset, limit, error);
            }

            @Override
            public void onSuccess(Configuration result) {
                internalQueryTransaction(mOfflineTransactionQueryProcessor, filterParameters, returnReceipts, offset, limit);
            }
        });
    }

    /**
     * The offline processor's createTransaction stores the transaction locally; success also sets
     * up remote logging if a session identifier is returned.
     */
    public void registerTransactionOffline(final TransactionParameters transactionParameters) {
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mInternalEventQueue.onTransactionRegisterFailure(error);
            }

            @Override
            public void onSuccess(Configuration result) {
                internalRegisterTransaction(mOfflineTransactionProcessor, transactionParameters);
            }
        });
    }

    /**
     * Refunds go through the shared voidTransaction path with the offline transaction processor.
     */
    public void refundTransactionOffline(final TransactionParameters transactionParameters) {
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
            }

            @Override
            public void onSuccess(Configuration result) {
                internalRefundTransaction(mOfflineTransactionProcessor, transactionParameters);
            }
        });
    }

    /**
     * Deletes stored offline transactions. The storage manager is reset only after the delete
     * succeeds, and then the listener gets onSuccess with null. On failure neither reset nor
     * success happens.
     */
    public void deleteStoredTransactions(final Callback<Void> listener) {
        // Reads the transaction storage from the current storage manager, which setProviderOptions
        // may have replaced.
        mStorageManager.getTransactionStorage().deleteAllTransactions(new Callback<Void>() {
            @Override
            public void onFailure(MposError error) {
                listener.onFailure(error);
            }

            @Override
            public void onSuccess(Void result) {
                // The reset happens before the listener is notified, so the listener observes
                // cleared storage.
                mStorageManager.reset();
                listener.onSuccess(null);
            }
        });
    }

    /**
     * Deletes the stored offline configuration and then invalidates the in-memory copy, so the two
     * agree until the next synchronizeConfiguration.
     */
    public void deleteStoredConfigurations(final Callback<Void> listener) {
        mStorageManager.getConfigurationStorage().deleteConfiguration(new Callback<Void>() {
            @Override
            public void onFailure(MposError error) {
                listener.onFailure(error);
            }

            @Override
            public void onSuccess(Void result) {
                // Invalidation happens only on success. A failed delete leaves the in-memory
                // configuration usable.
                mOfflineConfiguration.invalidate();
                listener.onSuccess(null);
            }
        });
    }

    /**
     * Returns the live cache that setProviderOptions and hardReset invalidate.
     */
    public WhitelistCache getWhitelistCache() {
        return mWhitelistCache;
    }

    /**
     * Returns the current handler. After hardReset, callers holding the old reference see a
     * handler the provider no longer uses.
     */
    public ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }

    /**
     * Lets a different factory supply workflows. Running workflows are unaffected.
     */
    public void setWorkflowFactory(WorkflowFactory workflowFactory) {
        mWorkflowFactory = workflowFactory;
    }

    /**
     * Runs the actual update after any required authentication. An update workflow is built first
     * and wrapped inside a state update workflow, and only the outer workflow is attached to the
     * accessory. It ends the ACCESSORY_UPDATE measurement begun by internalUpdateAccessory.
     */
    private void updateAccessoryAfterAuthentication(AccessoryOperations accessoryOperations,
                                                    TransactionOperations transactionProcessor,
                                                    final Accessory accessory) {

        Log.t(TAG, "authentication successful, starting update");
        // Fields are copied into locals once, so the two workflows below are built from the same
        // factory, storage and configurations.
        WorkflowFactory workflowFactory = mWorkflowFactory;
        StorageManagerApi storageManager = mStorageManager;
        OnlineConfiguration onlineConfig = mOnlineConfiguration;
        OfflineConfiguration offlineConfig = mOfflineConfiguration;
        Locale locale = getLocale();
        AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;

        // The update workflow receives both configurations, the locale and the processors chosen
        // by the caller. For online updates these are the online processors.
        final OfflineWorkflowBase accessoryUpdateWorkflow = workflowFactory.createAccessoryUpdateWorkflow(accessoryOperations, transactionProcessor, storageManager, onlineConfig, offlineConfig, locale,paymentAccessory);

        // The state update workflow takes the inner update workflow as a dependency and reads the
        // provider options at this moment.
        final AccessoryUpdateWorkflow stateUpdateWorkflow = workflowFactory.createStateUpdateWorkflow(accessoryOperations, mOnlineConfiguration, mWhitelistCache, getProviderOptions(), paymentAccessory,accessoryUpdateWorkflow);
        // Attaching marks the accessory as busy, so updateAccessoryState, disconnect and
        // transaction start refuse it until a callback detaches it.
        mResourceHandler.attachWorkflow(stateUpdateWorkflow, accessory);

        // Only the update outcome callbacks act. Check-update callbacks from the state workflow
        // are ignored.
        stateUpdateWorkflow.startUpdate(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
                // no-op
            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirements) {
                // no-op
            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
                // Failure and success both detach the attached outer workflow before posting, so a
                // listener can immediately reuse the accessory.
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());

                mResourceHandler.detachWorkflow(stateUpdateWorkflow, accessory);
                mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            }

            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE, "accessory updated");

                mResourceHandler.detachWorkflow(stateUpdateWorkflow, accessory);
                mInternalEventQueue.onAccessoryUpdateSuccess(accessory);
            }
        });
    }

    /**
     * Authenticates with the accessory before updating it. The authentication workflow is attached
     * for its duration. On failure the ACCESSORY_UPDATE measurement ends with the error and
     * onAccessoryUpdateFailure is posted.
     */
    private void authenticateBeforeUpdate(AccessoryOperations accessoryProcessor,
                                          TransactionOperations transactionProcessor,
                                          final Accessory accessory) {

        Log.t(TAG, "start authentication");

        // The cast to AbstractPaymentAccessory relies on internalUpdateAccessory having rejected
        // non-payment accessories.
        final AuthenticationWorkflow authenticationWorkflow = mWorkflowFactory.createAuthenticationWorkflow(accessoryProcessor,
                (AbstractPaymentAccessory) accessory);
        // Attached so other operations see the accessory as busy during authentication.
        mResourceHandler.attachWorkflow(authenticationWorkflow, accessory);

        // Callbacks detach through the operation argument, expected to be this authentication
        // workflow.
        authenticationWorkflow.start(new GenericOperationSuccessFailureListener<AccessoryOperation, Void>() {
            @Override
            public void onOperationFailure(AccessoryOperation operation, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());

                mResourceHandler.detachWorkflow(operation, accessory);
                mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            }

            @Override
            public void onOperationSuccess(AccessoryOperation operation, Void aVoid) {
                // Authentication is detached before the update workflow is attached, so the
                // accessory is never held by both at once.
                mResourceHandler.detachWorkflow(operation, accessory);
                updateAccessoryAfterAuthentication(accessoryProcessor, transactionProcessor, accessory);
            }
        });
    }

    /**
     * Unlinks a finished transaction from its workflows, accessory and provider, and detaches it
     * from the resource handler. A TransactionStateChangedBusEvent is posted only if canBeAborted
     * changed as a result.
     */
    private void clearTransaction(DefaultTransaction transaction) {
        // canBeAborted is sampled before the workflow references are cleared. Example: true with
        // an abort workflow, false afterwards, so the event is posted.
        boolean abortable = transaction.canBeAborted();
        AbstractPaymentAccessory paymentAccessory;

        // The accessory is read before setAccessory(null), because the resource handler needs it
        // to release the accessory together with the transaction.
        paymentAccessory = transaction.getAccessory();
        transaction.setWorkflowInteraction(null);
        transaction.setWorkflowAbort(null);
        transaction.setAccessory(null);
        transaction.setProvider(null);

        // Persists the profiler before detaching. returnTransactionSuccess and
        // returnTransactionFailure persist again after ending their measurement.
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

        // Transactions without an accessory, such as account transactions, use the one-argument
        // detach.
        if (paymentAccessory == null) {
            mResourceHandler.detachTransaction(transaction);
        } else {
            mResourceHandler.detachTransaction(transaction, paymentAccessory);
        }

        // Compares against the value sampled before unlinking, so listeners hear only real
        // changes.
        if (abortable != transaction.canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), transaction.canBeAborted()));
        }
    }

    /**
     * Abort replies post directly to the event queue and do not clear the transaction; its
     * terminal outcome clears it.
     */
    private void returnTransactionAbortSuccess(Transaction transaction) {
        mInternalEventQueue.onTransactionAbortSuccess(transaction);
    }

    private void returnTransactionAbortFailure(Transaction transaction, MposError error) {
        mInternalEventQueue.onTransactionAbortFailure(transaction, error);
    }

    /**
     * Finishes a successful card transaction: schedule the idle screen, clear the transaction, end
     * the TRANSACTION_PROCESSING measurement, persist, and post onTransactionApproved.
     */
    private void returnTransactionSuccess(Transaction transaction) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

        // The accessory must be read before clearTransaction, which sets it to null on the
        // transaction.
        displayIdleScreen(defaultTransaction.getAccessory());
        clearTransaction(defaultTransaction);

        // The log message includes the final status, although this method posts approved for every
        // status.
        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "transaction processing finished with status  '" + transaction.getStatus() + "'");
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

        mInternalEventQueue.onTransactionApproved(transaction);
    }

    /**
     * Finishes a card transaction that did not approve. The posted event follows the transaction's
     * status, not the error. DECLINED posts onTransactionDeclined, ABORTED posts
     * onTransactionAborted, and any other status posts onTransactionFailure with the given error.
     * Workflow callbacks pass a null error for declines and aborts, relying on this status check.
     */
    private void returnTransactionFailure(Transaction transaction, MposError error) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

        // Idle screen first, while the accessory is still linked; clearTransaction then releases
        // it.
        displayIdleScreen(defaultTransaction.getAccessory());
        clearTransaction(defaultTransaction);

        // Example: a workflow decline passes a null error, the status is DECLINED, and the
        // measurement ends normally as "declined".
        if (transaction.getStatus() == TransactionStatus.DECLINED) {
            mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "declined");
            mInternalEventQueue.onTransactionDeclined(transaction);
        } else if (transaction.getStatus() == TransactionStatus.ABORTED) {
            mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "aborted");
            mInternalEventQueue.onTransactionAborted(transaction);
        } else {
            // Only this branch reads the error.
            mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING, error.toString());
            mInternalEventQueue.onTransactionFailure(transaction, error);
        }

        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
    }

    /**
     * Tears down provider state. The superclass reset runs first. Connecting accessories are
     * cancelled and connected ones are reset and disconnected through the old resource handler.
     * The handler is then replaced and the bookkeeping cleared.
     */
    @Override
    public void hardReset() {
        // The superclass part runs before the accessory teardown below.
        super.hardReset();
        // Uses the connecting set before it is cleared further down.
        HardResetter.cancelConnectingToAccessories(mConnectingToAccessories);
        // Needs the old handler, which still knows what each accessory is attached to. Replacing
        // the handler first would lose that.
        HardResetter.resetAndDisconnectAccessories(mResourceHandler, mAccessories);
        // Callbacks still running from earlier operations now detach from this new, empty handler.
        mResourceHandler = new ResourceHandler();
        mAccessories.clear();
        mConnectingToAccessories.clear();
        // Configurations and whitelist are invalidated, not replaced, so processors keep valid
        // references but must reload.
        mOnlineConfiguration.invalidate();
        mOfflineConfiguration.invalidate();
        mWhitelistCache.invalidate();
    }

    /**
     * Called when an accessory disconnects unexpectedly. If a transaction runs on it and has an
     * abort workflow, that workflow is asked to abort because of the disconnect.
     */
    @Override
    public void internalReactToAccessoryDisconnect(AbstractAccessory accessory) {
        Log.d(TAG, "Got internal accessory disconnect trigger, now aborting transaction if ongoing");
        // The resource handler maps accessory to transaction, so this is null when the accessory
        // is idle or only in a non-transaction workflow.
        Transaction transaction = mResourceHandler.getTransactionRunningOnAccessory(accessory);
        // Transactions without an abort workflow, for example ones still in precondition checks,
        // are left alone.
        if (transaction != null && ((DefaultTransaction)transaction).getWorkflowAbort() != null) {
            ((DefaultTransaction) transaction).getWorkflowAbort().abortAsResultOfAccessoryDisconnect();
        }
    }

    // helper
    protected Set<Accessory> mConnectingToAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
    /**
     * Builds a new configuration workflow on each call over mOfflineConfiguration and the current
     * configuration storage. The listener's onSuccess or onFailure gates every offline operation
     * in this class.
     */
    private void checkOfflineProcessingEnabled(final Callback<Configuration> listener) {
        OfflineConfigurationWorkflow loadOfflineConfigurationWorkflow = new OfflineConfigurationWorkflow(mOfflineConfiguration, mStorageManager.getConfigurationStorage());
        loadOfflineConfigurationWorkflow.start(listener);
    }

    /**
     * Validates a card transaction start in a fixed order; the first matching rule decides.
     * Non-payment accessory gives ACCESSORY_ERROR. An accessory in a workflow, already used for a
     * transaction, or refused by canTransaction gives ACCESSORY_BUSY. Example: a non-payment
     * accessory that is also busy reports ACCESSORY_ERROR.
     */
    private void startTransaction_queued(final Transaction transaction, final Accessory accessory) {
        Log.i(TAG, "checking transaction preconditions");

        // The TRANSACTION_PROCESSING measurement opens here and is closed by
        // returnTransactionSuccess or returnTransactionFailure.
        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "starting processing transaction");

        MposError error = null;
        // Because the instanceof check comes first, the casts below to AbstractPaymentAccessory
        // run only on PaymentAccessory instances.
        if (!(accessory instanceof PaymentAccessory)) { // only payment accessories supported
            error = new DefaultMposError(ACCESSORY_ERROR);
        } else if (mResourceHandler.isAccessoryInWorkflow(accessory)) { // accessory is busy with something else?
            error = new DefaultMposError(ACCESSORY_BUSY);
        } else if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) { // accessory already in use for a transaction?
            error = new DefaultMposError(ACCESSORY_BUSY);
        } else if (mResourceHandler.canTransaction(transaction, accessory)) {
            // attach transaction/accessory to resource handler
            // attach accessory to transaction
            DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
            // The transaction is attached before any asynchronous work, so a second start on the
            // same accessory fails the busy check.
            mResourceHandler.attachTransaction(transaction, accessory);
            defaultTransaction.setAccessory((AbstractPaymentAccessory) accessory);
            defaultTransaction.setProvider(this);
            // The accessory's per-transaction state is reset, and the pending idle screen is
            // cancelled on the next line, so the idle screen does not overwrite transaction
            // prompts.
            defaultTransaction.getAccessory().resetGlobalStateBeforeTransaction();
            // cancel timeouts
            defaultTransaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

            // OFFLINE transactions first need a usable offline configuration. Other modes go
            // straight to the update check with the online configuration.
            if (transaction.getMode() == TransactionMode.OFFLINE) {
                startTransactions_checkOfflineProcessingEnabled(defaultTransaction);
            } else {
                startTransaction_checkUpdateRequirementsAndWhitelist(defaultTransaction, mOnlineConfiguration);
            }
        } else { // everything else -> trouble
            // canTransaction returning false is reported as ACCESSORY_BUSY too.
            error = new DefaultMposError(ACCESSORY_BUSY);
        }

        // Rejections go through returnTransactionFailure, which also closes the measurement and
        // clears whatever was attached.
        if (error != null) {
            // not possible
            returnTransactionFailure(transaction, error);
        }
    }

    /**
     * Schedules the idle screen after its timeout, only on a non-null accessory in CONNECTED
     * state. Otherwise it logs and does nothing.
     */
    private void displayIdleScreen(PaymentAccessory accessory) {
        if (accessory != null && AccessoryConnectionState.CONNECTED.equals(accessory.getConnectionState())) {
            accessory.getDisplayModule().displayIdleScreenAfterTimeout();
        } else {
            Log.w(TAG, "Trying to show an idle screen on a disconnected accessory. Ignored.");
        }
    }

    /**
     * Checks whether the accessory needs an update before card processing. A null requirement
     * fails the transaction with SERVER_INVALID_RESPONSE, and UPDATE_AVAILABLE_AND_REQUIRED fails
     * it with ACCESSORY_REQUIRES_UPDATE. Any other status continues to card resolution with the
     * same configuration.
     */
    private void startTransaction_checkUpdateRequirementsAndWhitelist(final DefaultTransaction transaction, final Configuration configuration) {
        Log.i(TAG, "checking update requirement");

        final AccessoryOperations accessoryOperations = getAccessoryProcessor(transaction);
        final AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

        // The configuration's type selects the workflow. An OnlineConfiguration gets the full
        // update workflow; anything else, such as mOfflineConfiguration, gets the offline one.
        final OfflineWorkflowBase accessoryUpdateWorkflow;

        // The full workflow is given the online transaction processor directly, while
        // getAccessoryProcessor picks the accessory side by transaction mode.
        if (configuration instanceof OnlineConfiguration) {
            accessoryUpdateWorkflow = mWorkflowFactory.createAccessoryUpdateWorkflow(accessoryOperations, mTransactionProcessor, mStorageManager,
                    configuration, mOfflineConfiguration, getLocale(),paymentAccessory);
        } else {
            accessoryUpdateWorkflow = mWorkflowFactory.createOfflineAccessoryUpdateWorkflow(configuration, paymentAccessory);
        }

        // The accessory is now attached to both the transaction and this workflow until a callback
        // detaches it.
        mResourceHandler.attachWorkflow(accessoryUpdateWorkflow, paymentAccessory);
        accessoryUpdateWorkflow.checkForUpdates(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
                // no-op
            }

            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
                // no-op
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
                // Either check failure detaches the workflow and fails the transaction with the
                // workflow's error.
                Log.w(TAG, "accessor update check failed, either not on whitelist or server not reachable");
                mResourceHandler.detachWorkflow(accessoryUpdateWorkflow, accessory);
                returnTransactionFailure(transaction, mposError);
            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirements) {
                // Detached before deciding, so card resolution does not find the accessory still
                // held by the update workflow.
                mResourceHandler.detachWorkflow(accessoryUpdateWorkflow, accessory);

                if (accessoryUpdateRequirements == null) {
                    Log.w(TAG, "accessory update did not produce the desired result: (null) update requirement");
                    returnTransactionFailure(transaction, new DefaultMposError(SERVER_INVALID_RESPONSE));
                } else if (accessoryUpdateRequirements.getUpdateRequirementStatus() == UPDATE_AVAILABLE_AND_REQUIRED) {
                    // A required update blocks the transaction. Optional updates fall through to
                    // card resolution.
                    Log.w(TAG, "accessory did not pass update check");
                    returnTransactionFailure(transaction, new DefaultMposError(ACCESSORY_REQUIRES_UPDATE));
                } else {
                    Log.i(TAG, "accessory passed all update checks");
                    // The configuration passed in, online or offline, also drives the transaction
                    // workflow.
                    startTransaction_resolveCard(transaction, configuration);
                }
            }
        });
    }

    /**
     * Creates the transaction workflow for the transaction's mode and registers it as both
     * interaction and abort handler. That lets continueTransaction and abortTransaction reach it,
     * and then the workflow is started. Its callbacks route terminal outcomes into
     * returnTransactionSuccess or returnTransactionFailure.
     */
    private void startTransaction_resolveCard(
            final DefaultTransaction transaction,
            final Configuration configuration) {

        Log.i(TAG, "resolving card");

        // getTransactionProcessor picks the offline processor for OFFLINE transactions and the
        // online one otherwise.
        TransactionWorkflow transactionWorkflow = ProviderHelper.createTransactionWorkflow(
                getTransactionProcessor(transaction),
                configuration,
                getLocale());

        // Registration comes before start, so an action or abort arriving during start finds the
        // workflow in place.
        updateTransactionWorkflows(transaction,
                transactionWorkflow,
                transactionWorkflow);

        // Abort success and failure callbacks are ignored here; abortTransaction reports those
        // itself.
        transactionWorkflow.start(transaction,
                new TransactionListener() {
                    @Override
                    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
                        // no-op
                    }

                    @Override
                    public void onTransactionAbortSuccess(Transaction transaction) {
                        // no-op
                    }

                    @Override
                    public void onTransactionAborted(Transaction transaction) {
                        // Aborts and declines pass a null error; returnTransactionFailure picks
                        // the event from the transaction's status.
                        returnTransactionFailure(transaction, null);
                    }

                    @Override
                    public void onTransactionActionRequired(Transaction transaction,
                                                            TransactionAction transactionAction,
                                                            TransactionActionSupport transactionActionSupport) {
                        // Opens the action-required measurement that continueTransaction closes
                        // when the caller answers.
                        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required for transaction processing '" + transactionAction.name() + "'");
                        mInternalEventQueue.onTransactionActionRequired(transaction, transactionAction, transactionActionSupport);
                    }

                    @Override
                    public void onTransactionApproved(Transaction transaction) {
                        returnTransactionSuccess(transaction);
                    }

                    @Override
                    public void onTransactionDeclined(Transaction transaction) {
                        returnTransactionFailure(transaction, null);
                    }

                    @Override
                    public void onTransactionFailure(Transaction transaction, MposError error) {
                        returnTransactionFailure(transaction, error);
                    }
                });
    }

    /**
     * Swaps the workflow references on a transaction and mirrors the interaction onto its
     * accessory. It posts a TransactionStateChangedBusEvent only when abortability changes.
     * Example: null interaction and abort before, a workflow for both after, so canBeAborted
     * likely changes and an event is posted.
     */
    private void updateTransactionWorkflows(DefaultTransaction defaultTransaction, WorkflowInteraction interaction,
                                            WorkflowAbort workflowAbort) {
        // Despite its name, the variable holds canBeAborted sampled before the swap.
        boolean wasAbortedBefore = defaultTransaction.canBeAborted();

        defaultTransaction.setWorkflowInteraction(interaction);
        defaultTransaction.setWorkflowAbort(workflowAbort);

        // notify accessory as well
        if (defaultTransaction.getAccessory() != null) {
            // Keeps the accessory's interaction in step with the transaction's, so accessory-side
            // prompts reach the active workflow.
            defaultTransaction.getAccessory().setWorkflowInteraction(interaction);
        }

        // Compares before and after to avoid posting events when nothing changed.
        if (wasAbortedBefore != defaultTransaction.canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(defaultTransaction,
                    defaultTransaction.getState(), defaultTransaction.canBeAborted()));
        }
    }


    /**
     * Runs the offline configuration check before an OFFLINE transaction. Failure fails the
     * transaction with the check's error. Success continues to the update check with
     * mOfflineConfiguration.
     */
    private void startTransactions_checkOfflineProcessingEnabled(final DefaultTransaction transaction) {
        checkOfflineProcessingEnabled(new Callback<Configuration>() {
            @Override
            public void onFailure(MposError error) {
                returnTransactionFailure(transaction, error);
            }

            @Override
            public void onSuccess(Configuration result) {
                // Passes mOfflineConfiguration rather than the callback's result, so the shared
                // object the offline processors hold is what gets used.
                startTransaction_checkUpdateRequirementsAndWhitelist(transaction, mOfflineConfiguration);
            }
        });
    }

    /**
     * True only when all three hold: status INITIALIZED, no abort workflow registered, and the
     * resource handler does not list the transaction as ongoing. A transaction still in
     * precondition checks is ongoing, so it fails this test.
     */
    private boolean isTransactionNotOngoingButInitialized(Transaction transaction) {
        return transaction.getStatus() == TransactionStatus.INITIALIZED &&
                ((DefaultTransaction) transaction).getWorkflowAbort() == null &&
                !mResourceHandler.isOngoing(transaction);
    }

    /**
     * Aborts a transaction that never reached a workflow by calling refundTransaction on the
     * processor for its mode. The result becomes abort success or abort failure, closing the abort
     * measurement.
     */
    private void abortInitializedTransaction(Transaction transaction) {

        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");

        // Runs on the caller's thread with no continuation, so a thrown exception reaches the
        // abortTransaction caller.
        getTransactionProcessor(transaction).refundTransaction(transaction, getLocale(), new RefundListener() {

            @Override
            public void success(Transaction transaction) {
                mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                returnTransactionAbortSuccess(transaction);
            }

            @Override
            public void failure(Transaction transaction, MposError mposError) {

                mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, mposError.toString());
                returnTransactionAbortFailure(transaction, mposError);
            }
        });
    }

    /**
     * Shared refund path for online and offline processors: voidTransaction is called in the
     * background. Success always posts onRefundTransactionApproved regardless of the returned
     * status, unlike refundTransactionWithoutCard.
     */
    private void internalRefundTransaction(final TransactionOperations transactionProcessor, final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund " + "" +
                        "(v2.1 method), referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
                // The processor passed in decides online versus offline. The locale is read at
                // call time.
                transactionProcessor.voidTransaction(transactionParameters, getLocale(), new PaymentListener() {
                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
                        mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund (v2.1 method), transaction identifier " +
                                "'" + transaction.getIdentifier() + "'");
                        // The profiler is persisted after each outcome, including thrown
                        // exceptions, which the continuation handles.
                        mInternalEventQueue.onRefundTransactionApproved(transaction);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Starts an accessory update. The ACCESSORY_UPDATE measurement opens first. The update is
     * refused with ACCESSORY_BUSY if a transaction uses the accessory, and a non-payment accessory
     * throws MposRuntimeException on the caller's thread. Accessories that require
     * AUTHENTICATE_BEFORE_UPDATE go through authentication first.
     */
    private void internalUpdateAccessory(final AccessoryOperations accessoryProcessor, final TransactionOperations transactionProcessor, final Accessory accessory) {
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE, "starting accessory update");

        // Only transaction use is checked here. Workflow attachment is not checked before an
        // update workflow is attached.
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            MposError mposError = new DefaultMposError(ACCESSORY_BUSY);
            mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());
            mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            return;
        }

        // Thrown synchronously after the measurement began; no event is posted for this case.
        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(PARAMETER_INVALID, "Only possible to update a payment accessory."));
        }

        final AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;

        // Cancels the pending idle screen so it cannot interrupt the update display.
        paymentAccessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        // The accessory's requirement set picks the path; both paths end in
        // updateAccessoryAfterAuthentication on success.
        if (paymentAccessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AUTHENTICATE_BEFORE_UPDATE)) {
            authenticateBeforeUpdate(accessoryProcessor, transactionProcessor, accessory);
        } else {
            updateAccessoryAfterAuthentication(accessoryProcessor, transactionProcessor, accessory);
        }
    }


    /**
     * Fetches the receipt for email delivery through the online query processor. It runs inside
     * sendCustomerReceiptForTransaction's background task, so validation errors surface there as
     * send failures.
     */
    private void internalSendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, emailAddress), Arrays.asList("transactionIdentifier", "emailAddress"));
        // The locale comes from sLocale through LocalizationServer's fallback, not from
        // getLocale() as in other calls.
        Locale locale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(sLocale);
        mTransactionQueryProcessor.fetchReceipt(transactionIdentifier, emailAddress, locale, new ReceiptListener() {

            @Override
            public void success(String transactionIdentifier) {
                mInternalEventQueue.onCustomerReceiptSendSuccess(transactionIdentifier);
            }

            @Override
            public void failure(String transactionIdentifier, MposError mposError) {
                mInternalEventQueue.onCustomerReceiptSendFailure(transactionIdentifier, mposError);
            }

        });
    }

    /**
     * Shared query path for online and offline filter processors. filterParameters is checked on
     * the caller's thread. The fetch and its events run in the background under the
     * TRANSACTION_LOOKUP profiler category.
     */
    private void internalQueryTransaction(final TransactionFilterOperations filterProcessor, final FilterParameters filterParameters, final boolean returnReceipts, final int offset, final int limit) {
        // Offset and limit are passed through without checks here; the processor receives them as
        // given.
        ParameterValidator.checkNull(Arrays.asList(filterParameters), Arrays.asList("filterParameters"));
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction query");
                // Callbacks return the filter, offset and limit they were called with, and the
                // events forward them so the caller can match pages to requests.
                filterProcessor.fetchTransactions(filterParameters, returnReceipts, offset, limit, getLocale(), new FilterListener() {
                    @Override
                    public void failure(FilterParameters filterParameters, boolean returnReceipts, int offset, int limit, MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                        mInternalEventQueue.onQueryTransactionsFailure(filterParameters, returnReceipts, offset, limit, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(FilterParameters filterParameters, boolean returnReceipts, int offset, int limit, List<Transaction> result) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction query completed with " + result.size() + " returned transactions");
                        mInternalEventQueue.onQueryTransactionsSuccess(filterParameters, returnReceipts, offset, limit, result);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                    mInternalEventQueue.onQueryTransactionsFailure(filterParameters, returnReceipts, offset, limit, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Shared registration path. createTransaction on the chosen processor creates the transaction.
     * On success remote logging is started for it, and the profiler is persisted on failure but
     * not on success.
     */
    private void internalRegisterTransaction(final TransactionOperations transactionProcessor, final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registering offline transaction");
                // No locale is passed to createTransaction, unlike most other processor calls
                // here.
                transactionProcessor.createTransaction(transactionParameters, new CreateTransactionListener() {
                    @Override
                    public void success(Transaction transaction, String remoteLoggingSessionIdentifier) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registered transaction with id '" + transaction.getIdentifier());
                        mProfiler.setTransaction(transaction);
                        // Starts remote logging only when the processor returns a session
                        // identifier; an earlier logger is stopped first either way.
                        setupRemoteLogging(remoteLoggingSessionIdentifier, transaction.getIdentifier());
                        mInternalEventQueue.onTransactionRegisterSuccess(transaction);
                    }

                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, mposError.toString());
                        mInternalEventQueue.onTransactionRegisterFailure(mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, error.toString());
                    mInternalEventQueue.onTransactionRegisterFailure(error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Shared lookup by transaction identifier for online and offline query processors. Unlike the
     * session lookup, success does not start remote logging even when a logging session identifier
     * is returned.
     */
    private void internalLookupTransactionWithTransactionIdentifier(final TransactionFilterOperations filterProcessor, final String identifier) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with transaction identifier '" + identifier + "'");
                // The callback's identifier is forwarded; the continuation uses the requested
                // identifier instead.
                filterProcessor.fetchTransactionDetails(identifier, getLocale(), new TransactionIdListener() {
                    @Override
                    public void failure(String transactionIdentifier, MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(transactionIdentifier, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void success(String transactionIdentifier, Transaction transaction, String remoteLoggingSessionIdentifier) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with transaction identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);
                        // The profiler is not persisted on success, matching the session lookup.
                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierSuccess(transactionIdentifier, transaction);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                    mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(identifier, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Checks update requirements for a payment accessory with the given processor and
     * configuration. A busy accessory is reported through onAccessoryUpdateFailure, while check
     * results use onAccessoryCheckUpdateFailure or onAccessoryCheckUpdateSuccess. A non-payment
     * accessory throws MposRuntimeException on the caller's thread.
     */
    private void internalCheckUpdateRequirementForAccessory(
            AccessoryOperations processor,
            Configuration configuration,
            final Accessory accessory) {

        // Only transaction use blocks the check; an accessory already in a workflow gets another
        // one attached.
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryUpdateFailure(accessory,
                    new DefaultMposError(ACCESSORY_BUSY));
            return;
        }

        // Thrown before any measurement starts, so nothing is left to close.
        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(PARAMETER_INVALID, "Only possible to check update requirement of a payment accessory."));
        }

        final AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;

        // Cancels the idle screen timeout so the check runs without the display switching.
        paymentAccessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        final OfflineWorkflowBase accessoryUpdateWorkflow;
        // The configuration type picks the workflow, as in the transaction path:
        // OnlineConfiguration gets the full workflow, otherwise the offline one.
        if (configuration instanceof OnlineConfiguration) {
            accessoryUpdateWorkflow = mWorkflowFactory.createAccessoryUpdateWorkflow(processor, mTransactionProcessor,
                    mStorageManager, configuration, mOfflineConfiguration, getLocale(), paymentAccessory);
        } else {
            accessoryUpdateWorkflow = mWorkflowFactory.createOfflineAccessoryUpdateWorkflow(configuration, paymentAccessory);
        }

        // Attached for the duration of the check; every outcome below detaches it before posting.
        mResourceHandler.attachWorkflow(accessoryUpdateWorkflow, accessory);

        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "starting update check for accessory");
        accessoryUpdateWorkflow.checkForUpdates(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
                // no-op
            }

            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
                // no-op
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE_CHECK, mposError.toString());
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

                mResourceHandler.detachWorkflow(accessoryUpdateWorkflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, mposError);
            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirements) {
                // A check that succeeds but returns no requirement is reported as
                // SERVER_INVALID_RESPONSE, as on the transaction path.
                if (accessoryUpdateRequirements == null) {
                    MposError mposError = new DefaultMposError(SERVER_INVALID_RESPONSE);
                    mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE_CHECK, mposError.toString());
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    mResourceHandler.detachWorkflow(accessoryUpdateWorkflow, accessory);
                    mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, mposError);
                    return;
                }
                // The success log lists status and components. A required update is still a
                // successful check here, and the caller decides what to do.
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "completed check for accessory with status '" + accessoryUpdateRequirements.getUpdateRequirementStatus() + "', components '" + accessoryUpdateRequirements.getUpdateRequirementComponents() + "'");
                mResourceHandler.detachWorkflow(accessoryUpdateWorkflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateSuccess(accessory, accessoryUpdateRequirements);
            }
        });
    }

    /**
     * Fetches the payment whitelist for the accessory and stores it in mOnlineConfiguration on
     * success. A non-payment accessory throws MposRuntimeException after the measurement has
     * begun.
     */
    private void internalProvisionAccessory(final AccessoryOperations processor, final Accessory accessory) {
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_PROVISION, "starting accessory provision");

        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(PARAMETER_INVALID, "Only possible to provision a payment accessory."));
        }

        // Runs on the caller's thread with no background task; the processor decides when the
        // callbacks fire.
        processor.fetchPaymentWhitelist((PaymentAccessory) accessory, new PaymentWhitelistListener() {
            @Override
            public void failure(PaymentAccessory accessory, MposError mposError) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, mposError.toString());
                mInternalEventQueue.onAccessoryProvisionFailure(accessory, mposError);
            }

            @Override
            public void success(PaymentAccessory accessory, Set<WhitelistAccessory> whitelistAccessories) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, "completed accessory provision with success");
                // The whitelist is written into the shared online configuration, so later update
                // checks and transactions through the online processors see it.
                mOnlineConfiguration.setWhitelistAccessories(whitelistAccessories);
                mInternalEventQueue.onAccessoryProvisionSuccess(accessory);
            }
        });
    }

    /**
     * Returns a copy built with the copy constructor, so callers cannot change the static
     * configuration through the returned object.
     */
    public static ProviderLocalConfiguration getProviderLocalConfiguration() {
        return new ProviderLocalConfiguration(providerLocalConfiguration);
    }

    /**
     * Silently ignored unless the last constructed provider reported a debug build. When applied,
     * it stores the given reference, not a copy.
     */
    public static void setProviderLocalConfiguration(ProviderLocalConfiguration localConfiguration) {
        if (debugBuild == false) {
            return;
        }

        // Assigned through the class name because the field is static.
        DefaultProvider.providerLocalConfiguration = localConfiguration;
    }

    /**
     * Replaces the remote logger. The previous one is always stopped. A new manager is created and
     * started only when a session identifier is given.
     */
    private void setupRemoteLogging(String remoteLoggingSessionIdentifier, String transactionIdentifier) {
        cleanupLogger();

        // A null session identifier means the current transaction has no remote logging, and none
        // is left running from before.
        if(remoteLoggingSessionIdentifier == null) {
            return;
        }

        // The manager gets the current options and device information along with both identifiers.
        mRemoteLoggingManager = new RemoteLoggingManager(remoteLoggingSessionIdentifier, transactionIdentifier, mPlatformToolkit.getDeviceInformation(), mProviderOptions);
        mRemoteLoggingManager.start();
    }

    /**
     * Stops and drops the current remote logger, if any; calling it again is harmless.
     */
    private void cleanupLogger() {
        if(mRemoteLoggingManager != null) {
            mRemoteLoggingManager.stop();
            mRemoteLoggingManager = null;
        }
    }

    /**
     * Maps transaction mode to the accessory processor: OFFLINE gets the offline processor, and
     * ONLINE and any other mode get the online one.
     */
    private AccessoryOperations getAccessoryProcessor(Transaction transaction) {
        AccessoryOperations accessoryOperations;

        switch (transaction.getMode()) {
            case ONLINE:
                accessoryOperations = mAccessoryProcessor;
                break;
            case OFFLINE:
                accessoryOperations = mOfflineAccessoryProcessor;
                break;
            // Unknown modes fall back to online processing.
            default:
                accessoryOperations = mAccessoryProcessor;
        }

        return accessoryOperations;
    }

    /**
     * Same mode mapping for transaction processors, used by card resolution and initialized
     * aborts.
     */
    private TransactionOperations getTransactionProcessor(Transaction transaction) {
        TransactionOperations transactionOperations;

        switch (transaction.getMode()) {
            case ONLINE:
                transactionOperations = mTransactionProcessor;
                break;
            case OFFLINE:
                transactionOperations = mOfflineTransactionProcessor;
                break;
            // Unknown modes fall back to the online transaction processor.
            default:
                transactionOperations = mTransactionProcessor;
        }

        return transactionOperations;
    }

    /**
     * Starts a metrics upload unless one is already running. The flag in the resource handler is
     * set before the workflow runs and cleared in its completion callback, whether or not the
     * upload reported an error.
     */
    private void submitMetricsBatch() {
        // Example: two transaction batches finish back to back; the second call sees the flag
        // still true and returns without starting another upload.
        if (mResourceHandler.isMetricsSubmissionOngoing()) {
            // metrics submission already going on
            return;
        }

        // Set before creating the workflow, so a completion callback that fires during run()
        // clears it correctly.
        mResourceHandler.setMetricsSubmissionOngoing(true);

        // Metrics go through the online transaction processor from the current storage manager's
        // metrics storage.
        SubmitMetricsWorkflow workflow = new SubmitMetricsWorkflow(mTransactionProcessor, mStorageManager.getMetricsStorage(), new SubmitMetricsBatchListener() {
            @Override
            public void onSubmitMetricsBatchCompleted(MposError mposError) {
                // Clears the flag on every completion; the error is not reported anywhere.
                mResourceHandler.setMetricsSubmissionOngoing(false);
            }
        });

        // run() is called on whatever thread invoked submitTransactionsBatch's completion
        // callback.
        workflow.run();
    }

}
