/*
 * Disconnects one accessory through the provider and reports progress to an optional listener.
 * start first asks the accessory module whether the accessory is connected: if not, the process
 * fails at once with ACCESSORY_ALREADY_DISCONNECTED. Otherwise it publishes
 * DISCONNECTING_FROM_ACCESSORY, registers the inner connection-state listener and asks the
 * provider to disconnect. The provider's disconnect success or failure callback then builds
 * COMPLETED or FAILED details and unregisters the inner listener. Through the event dispatcher it
 * then sends a last status change followed by onCompleted. The details field holds the latest
 * snapshot that getDetails returns, and it stays null until start runs.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.process.ProcessDetailsMapper;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

public class AccessoryDisconnectProcess implements StartableAccessoryProcess {
    private static final String LOG_TAG = "DisconnectFromAccessoryProcess";

    private final Provider provider;
    private final EventDispatcher eventDispatcher;
    private final DefaultAccessoryModule accessoryModule;

    private final Accessory accessory;
    private AccessoryDisconnectListener2 disconnectListener;
    private AccessoryProcessDetails details;
    /**
     * Only the two disconnect callbacks act; connect and cancel-connect events reach this listener
     * while it is registered but are ignored.
     */
    private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
        @Override
        public void onAccessoryCancelConnectFailure(Accessory accessory, MposError mposError) {
            //do nothing
        }

        @Override
        public void onAccessoryCancelConnectSuccess(Accessory accessory) {
            //do nothing
        }

        @Override
        public void onAccessoryConnectFailure(MposError mposError) {
            //do nothing
        }

        @Override
        public void onAccessoryConnectSuccess(Accessory accessory) {
            //do nothing
        }

        @Override
        public void onAccessoryDisconnectFailure(Accessory accessory, MposError mposError) {
            Log.i(LOG_TAG, "accessory disconnection failed");

            failWith(mposError);
        }

        @Override
        public void onAccessoryDisconnectSuccess(Accessory accessory) {
            Log.i(LOG_TAG, "accessory disconnection success");

            complete();
        }
    };

    public AccessoryDisconnectProcess(
            Provider provider,
            EventDispatcher eventDispatcher,
            DefaultAccessoryModule accessoryModule,
            Accessory accessory,
            AccessoryDisconnectListener2 disconnectListener) {
        // Only the provider is checked here; a null disconnectListener is accepted and simply
        // suppresses every notification.
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        this.provider = provider;
        this.eventDispatcher = eventDispatcher;

        this.accessoryModule = accessoryModule;
        this.accessory = accessory;
        this.disconnectListener = disconnectListener;
    }

    /**
     * Maps the detailed state to its coarse AccessoryProcessDetailsState and to a prompt, which is
     * localized and then split into display lines. mposError is null for every state except
     * FAILED.
     */
    private AccessoryProcessDetails createDetails(
            AccessoryProcessDetailsStateDetails details,
            MposError mposError) {
        AccessoryProcessDetailsState state = ProcessDetailsMapper.toAccessoryState(details);
        String[] information = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(ProcessDetailsMapper.toAccessoryPrompt(details)));
        return new DefaultAccessoryProcessDetails(state, details, information, mposError);
    }

    private void disconnectFromAccessory() {
        Log.i(LOG_TAG, "disconnecting accessory");

        // Published before registering and disconnecting, so a listener sees
        // DISCONNECTING_FROM_ACCESSORY before the final callbacks.
        updateState(AccessoryProcessDetailsStateDetails.DISCONNECTING_FROM_ACCESSORY);

        // Registration has to precede the disconnect request so the provider's success or failure
        // callback can reach this process; finish removes it again.
        provider.addAccessoryConnectionStateListener(connectionStateListener);
        provider.disconnectFromAccessory(accessory);
    }

    private void failWith(MposError mposError) {
        details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, mposError);
        finish(details);
    }

    /**
     * Shared end point for success and failure. The same final details are passed to both
     * onStatusChanged and onCompleted, in that order, inside one dispatched task.
     */
    private void finish(final AccessoryProcessDetails details) {
        Log.d(LOG_TAG, "accessory disconnection complete: " + details);

        provider.removeAccessoryConnectionStateListener(connectionStateListener);

        if (disconnectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    disconnectListener.onStatusChanged(AccessoryDisconnectProcess.this, accessory, details);
                    disconnectListener.onCompleted(AccessoryDisconnectProcess.this, accessory, details);
                    // Clearing the field after the final callbacks makes any later notification
                    // attempt skip dispatching, because both notifiers check it before firing.
                    disconnectListener = null;
                }
            });
        }
    }

    private void updateState(AccessoryProcessDetailsStateDetails state) {
        details = createDetails(state, null);
        notifyStatusChanged(details);
    }

    private void complete() {
        details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        finish(details);
    }

    private void notifyStatusChanged(final AccessoryProcessDetails details) {
        Log.d(LOG_TAG, "accessory connection status changed: " + details);

        if (disconnectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    disconnectListener.onStatusChanged(AccessoryDisconnectProcess.this, accessory, details);
                }
            });
        }
    }

    /**
     * The disconnect cannot be interrupted: this and requestAbort both report false
     * unconditionally.
     */
    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        return details;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void start() {
        Log.i(LOG_TAG, "requesting accessory disconnection");

        // On this early-failure path the inner listener was never added, so the removal in finish
        // runs for a listener that is not registered.
        if (!accessoryModule.isConnected(accessory)) {
            failWith(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
        } else {
            disconnectFromAccessory();
        }
    }
}
