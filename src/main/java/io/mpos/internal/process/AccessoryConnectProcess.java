/*
 * Drives one accessory connect and reports it to the listener. start either finishes at once with
 * an already connected accessory, or sets CONNECTING_TO_ACCESSORY, registers a connection state
 * listener on the shared provider and starts the connect. The provider's callbacks, or an abort
 * through cancelConnectToAccessory, lead to finish. finish sets the single terminal state under
 * the object lock, unregisters the listener and hands the outcome to the event dispatcher once.
 * The details and accessory fields are shared between the caller's thread and the callbacks.
 */
package io.mpos.internal.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.cardpresent.DefaultAccessoryProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.ProcessDetailsMapper;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

/**
 * Connects the accessory described by the parameters and reports progress to the listener. An
 * accessory already connected with equal parameters is handed back at once. While connecting, an
 * abort request cancels the connect, and the process ends ABORTED.
 */
public class AccessoryConnectProcess implements StartableAccessoryProcess {
    private static final String LOG_TAG = "ConnectToAccessoryProcess";

    private final Provider provider;
    private final EventDispatcher eventDispatcher;
    private final DefaultAccessoryModule accessoryModule;
    private final AccessoryParameters accessoryParameters;

    /**
     * Cleared by finish after its one use, so onCompleted is delivered at most once; it may be
     * null from the start.
     */
    private AccessoryConnectListener connectListener;
    /**
     * Set from an already connected accessory, from the handle returned by connectToAccessory, or
     * from the success callback, whichever comes first.
     */
    private Accessory accessory;
    /**
     * Replaced, never changed in place; the terminal states decide whether finish still acts.
     */
    private AccessoryProcessDetails details;

    /**
     * Registered only while the connect is in flight; disconnect events are not this process's
     * concern.
     */
    private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
        @Override
        public void onAccessoryCancelConnectFailure(Accessory cancelled, MposError mposError) {
            Log.i(LOG_TAG, "cancelling the connect failed: " + mposError);
        }

        @Override
        public void onAccessoryCancelConnectSuccess(Accessory cancelled) {
            // Cancels of other connects running through the shared provider are not ours.
            if (accessory != null && accessory == cancelled) {
                Log.i(LOG_TAG, "accessory connect cancelled");
                finish(AccessoryProcessDetailsStateDetails.ABORTED, null);
            }
        }

        @Override
        public void onAccessoryConnectFailure(MposError mposError) {
            Log.i(LOG_TAG, "accessory connection failed");
            // The failure carries no accessory, so it is not filtered and ends this process as
            // FAILED.
            finish(AccessoryProcessDetailsStateDetails.FAILED, mposError);
        }

        @Override
        public void onAccessoryConnectSuccess(Accessory connected) {
            // Other connects running through the shared provider are not ours.
            if (accessory == null || accessory == connected) {
                Log.i(LOG_TAG, "accessory connection success");
                accessory = connected;
                finish(AccessoryProcessDetailsStateDetails.COMPLETED, null);
            }
        }

        @Override
        public void onAccessoryDisconnectFailure(Accessory disconnected, MposError mposError) {
        }

        @Override
        public void onAccessoryDisconnectSuccess(Accessory disconnected) {
        }
    };

    /**
     * Throws IllegalStateException without a provider; the connect listener may be null, and the
     * process then runs without reporting.
     */
    public AccessoryConnectProcess(Provider provider, EventDispatcher eventDispatcher, DefaultAccessoryModule accessoryModule,
                                   AccessoryParameters accessoryParameters, AccessoryConnectListener connectListener) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        this.provider = provider;
        this.eventDispatcher = eventDispatcher;
        this.accessoryModule = accessoryModule;
        this.accessoryParameters = accessoryParameters;
        this.connectListener = connectListener;
        // Starts as INITIALIZED, so canBeAborted is false until start reaches the connecting step.
        this.details = createDetails(AccessoryProcessDetailsStateDetails.INITIALIZED, null);
    }

    /**
     * Maps the fine state to its coarse state and to a localized prompt split for display; the
     * error is kept as given, and null is allowed.
     */
    private AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError mposError) {
        AccessoryProcessDetailsState state = ProcessDetailsMapper.toAccessoryState(stateDetails);
        String[] information = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(ProcessDetailsMapper.toAccessoryPrompt(stateDetails)));
        return new DefaultAccessoryProcessDetails(state, stateDetails, information, mposError);
    }

    /**
     * COMPLETED, FAILED and ABORTED are terminal; every other state counts as still running.
     */
    private synchronized boolean isFinished() {
        AccessoryProcessDetailsState state = details.getState();
        return state == AccessoryProcessDetailsState.COMPLETED || state == AccessoryProcessDetailsState.FAILED
                || state == AccessoryProcessDetailsState.ABORTED;
    }

    /**
     * The check and the update happen under one lock, so only the first terminal outcome is kept.
     * For example, a success after an abort has finished returns early. The listener is captured
     * and cleared before dispatch, and it receives onStatusChanged and then onCompleted with the
     * same details.
     */
    private void finish(AccessoryProcessDetailsStateDetails stateDetails, MposError mposError) {
        synchronized (this) {
            if (isFinished()) {
                return;
            }
            details = createDetails(stateDetails, mposError);
        }
        provider.removeAccessoryConnectionStateListener(connectionStateListener);
        final AccessoryProcessDetails finalDetails = details;
        Log.d(LOG_TAG, "accessory connection complete: " + finalDetails);
        if (connectListener != null) {
            final AccessoryConnectListener listener = connectListener;
            connectListener = null;
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(AccessoryConnectProcess.this, accessory, finalDetails);
                    listener.onCompleted(AccessoryConnectProcess.this, accessory, finalDetails);
                }
            });
        }
    }

    /**
     * Publishes a non-terminal state through onStatusChanged only; it does not check whether the
     * process has already finished.
     */
    private void updateState(AccessoryProcessDetailsStateDetails stateDetails) {
        final AccessoryProcessDetails current = createDetails(stateDetails, null);
        details = current;
        final AccessoryConnectListener listener = connectListener;
        if (listener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(AccessoryConnectProcess.this, accessory, current);
                }
            });
        }
    }

    @Override
    public synchronized boolean canBeAborted() {
        // Both conditions are needed: the state must be connecting, and the accessory handle must
        // be known before there is anything to cancel.
        return details.getStateDetails() == AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY && accessory != null;
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        return details;
    }

    /**
     * True means the cancel was requested; the outcome arrives through onCompleted.
     */
    @Override
    public boolean requestAbort() {
        // Returns false before start, after finish, or while the handle is still unknown, and in
        // those cases no cancel is sent.
        if (!canBeAborted()) {
            return false;
        }
        Log.i(LOG_TAG, "Abort requested");
        provider.cancelConnectToAccessory(accessory);
        return true;
    }

    @Override
    public void start() {
        Log.i(LOG_TAG, "requesting accessory connection");
        // When an accessory with these parameters is already connected, the provider is not asked
        // to connect and no listener is registered.
        Accessory connected = accessoryModule.getConnectedAccessory(accessoryParameters);
        if (connected != null) {
            accessory = connected;
            finish(AccessoryProcessDetailsStateDetails.COMPLETED, null);
            return;
        }
        // The state is set before the connect starts, so an abort request made while the connect
        // runs already sees CONNECTING_TO_ACCESSORY.
        updateState(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        // The listener is registered before connectToAccessory, so callbacks raised during or
        // right after that call reach this process.
        provider.addAccessoryConnectionStateListener(connectionStateListener);
        Accessory connecting = provider.connectToAccessory(accessoryParameters);
        // The success callback may already have stored the connected accessory; the returned
        // handle is kept only when nothing set one first.
        synchronized (this) {
            if (accessory == null) {
                accessory = connecting;
            }
        }
    }
}
