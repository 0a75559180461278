/*
 * Tracks which accessories are connected and runs connect, disconnect and update processes for
 * them. Only one accessory process runs at a time, enforced through the shared ProcessTracker
 * flag. Each entry point checks the flag, sets it, and starts a process whose wrapped listener
 * updates the connected list, clears the flag and forwards to the caller's listener. While at
 * least one accessory is connected, the module is registered on the event bus. An accessory that
 * becomes unavailable while idle is then disconnected automatically, and an optional module-level
 * listener hears each addition and removal.
 */
package io.mpos.shared.transactionprovider;

import com.squareup.otto.Subscribe;

import io.mpos.internal.process.AccessoryConnectProcess;
import io.mpos.cardpresent.AccessoryDisconnectProcess;
import io.mpos.cardpresent.UpdateAccessoryProcess;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryModuleConnectionStateChangeListener;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactions.TransactionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultAccessoryModule implements AccessoryModule {

    private static final String TAG = "DefaultAccessoryModule";

    private final Provider provider;
    /**
     * Shared busy flags: the accessory flag blocks a second connect, disconnect or update, and the
     * card flag blocks automatic disconnects.
     */
    private final ProcessTracker processTracker;

    /**
     * Changed from process callbacks and read by iteration elsewhere; copy-on-write iteration
     * works on a snapshot, so a concurrent add or remove cannot break a loop. Order is connection
     * order, and index 0 is treated as "the" accessory.
     */
    private List<Accessory> connectedAccessories = new CopyOnWriteArrayList<>();

    /**
     * May be null; it is reset by hardReset.
     */
    private AccessoryModuleConnectionStateChangeListener connectionStateChangeListener;

    public DefaultAccessoryModule(Provider provider, ProcessTracker processTracker) {
        this.provider = provider;
        this.processTracker = processTracker;
    }

    // Related to accessory connection state change handling

    private void handleConnectionStateChange(Accessory accessory, AccessoryConnectionState connectionState) {
        // Acts only if the accessory became CONNECTED_BUT_UNAVAILABLE, no accessory or card
        // process is running and the accessory is in the connected list. Checking the accessory
        // flag first also keeps the disconnect call below from throwing ACCESSORY_BUSY.
        if (connectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE && !processTracker.isAccessoryProcessOngoing() && !processTracker.isCardProcessOngoing()) {
            if (isConnected(accessory)) {
                Log.d(TAG, "disconnecting because accessory was CONNECTED and changed to CONNECTED_BUT_UNAVAILABLE and not used by any process");
                // No caller awaits this disconnect, so the completion result is only logged.
                this.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                    @Override
                    public void onStatusChanged(final AccessoryProcess disconnectProcess, final Accessory disconnectingAccessory,
                                                final AccessoryProcessDetails details) {
                    }

                    @Override
                    public void onCompleted(final AccessoryProcess disconnectProcess, final Accessory disconnectedAccessory,
                                            final AccessoryProcessDetails details) {

                        if (details.getError() != null) {
                            Log.d(TAG, "failed disconnect because of state change: " + details.getError());
                        } else {
                            Log.d(TAG, "disconnect because of state change");
                        }
                    }
                });

            }

        }

    }

    // Accessory connect

    @Override
    public AccessoryProcess connectToAccessory(AccessoryParameters accessoryParameters, AccessoryConnectListener connectionStateChangeListener) {
        // The busy check comes before the null check, so a busy module throws ACCESSORY_BUSY even
        // for null arguments.
        if (this.processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(Arrays.asList(new Object[]{accessoryParameters, connectionStateChangeListener}), Arrays.asList(new String[]{"accessoryParameters", "connectionStateChangeListener"}));
        Log.i(TAG, "Requesting connect to accessory: "+accessoryParameters);
        // Set before the process starts and cleared in the wrapped onCompleted, whether the
        // connect succeeded or not.
        this.processTracker.setAccessoryProcessOngoing(true);
        // The cast requires the provider to be a DefaultProvider, otherwise a ClassCastException
        // is thrown.
        EventDispatcher eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        AccessoryConnectProcess accessoryConnectProcess = new AccessoryConnectProcess(
                this.provider, eventDispatcher,
                this, accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onCompleted(AccessoryProcess connectProcess, Accessory accessory, AccessoryProcessDetails details) {
                // Only a COMPLETED result adds the accessory; any other end state leaves the list
                // untouched but still clears the flag and forwards.
                if (details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    // Registers on the bus when the list goes from empty to one entry, matching
                    // the unregister in internalDisconnectFromAccessory when it empties again.
                    if (connectedAccessories.size() == 0) {
                        startListeningForAccessoryConnectionStateChanges();
                    }
                    // A repeated connect of an accessory already listed neither duplicates it nor
                    // notifies again.
                    if (!connectedAccessories.contains(accessory)) {
                        connectedAccessories.add(accessory);
                        notifyAccessoryConnectionStateChanged(accessory);
                    }

                }
                // Cleared before forwarding, so the caller's onCompleted can start another
                // accessory process without hitting ACCESSORY_BUSY.
                processTracker.setAccessoryProcessOngoing(false);
                connectionStateChangeListener.onCompleted(connectProcess, accessory, details);
            }

            @Override
            public void onStatusChanged(AccessoryProcess connectProcess, Accessory connectingAccessory,
                                        AccessoryProcessDetails details) {
                connectionStateChangeListener.onStatusChanged(connectProcess, connectingAccessory, details);
            }
        });
        accessoryConnectProcess.start();
        return accessoryConnectProcess;
    }

    // Accessory disconnect

    /**
     * Generic disconnect for any accessory. Returns an accessory process
     * @param accessory
     * @param connectionStateChangeListener
     */
    @Override
    public AccessoryProcess disconnectFromAccessory(Accessory accessory, AccessoryDisconnectListener2 connectionStateChangeListener) {
        // Same order as connect: the busy check throws before the arguments are validated.
        if (this.processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(Arrays.asList(new Object[]{accessory, connectionStateChangeListener}), Arrays.asList(new String[]{"accessory", "connectionStateChangeListener"}));
        Log.i(TAG, "Requesting disconnect for accessory");


        // The flag is set inside internalDisconnectFromAccessory, not here.
        return this.internalDisconnectFromAccessory(accessory, connectionStateChangeListener);

    }

    @Override
    @Deprecated
    public void disconnectFromAccessory(AccessoryDisconnectListener connectionStateChangeListener) {
        // Validates the listener, then disconnects the first connected accessory through the
        // checked overload, which may throw ACCESSORY_BUSY.
        ParameterValidator.checkNull(Arrays.asList(new Object[]{connectionStateChangeListener}), Arrays.asList(new String[]{"connectionStateChangeListener"}));
        final AccessoryDisconnectListener listener = connectionStateChangeListener;
        if (this.connectedAccessories.isEmpty()) {
            // With nothing connected, the listener is called at once with
            // ACCESSORY_ALREADY_DISCONNECTED and no process is started.
            MposError error = new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected");
            listener.onCompleted(error);
        } else {
            Accessory accessory = this.connectedAccessories.get(0);
            this.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(final AccessoryProcess disconnectProcess, final Accessory disconnectingAccessory, final AccessoryProcessDetails details) {

                }

                @Override
                public void onCompleted(final AccessoryProcess disconnectProcess, final Accessory connectedAccessory, final AccessoryProcessDetails details) {
                    // Only the error held by the details is passed on; the process and accessory
                    // are dropped.
                    listener.onCompleted(details.getError());

                }
            });
        }


    }

    // Connected accessory helpers

    public void hardReset() {
        // Only when something is connected: leaves the bus, empties the list and drops the module
        // listener. It does not change processTracker flags or running processes; with an empty
        // list, even the listener is kept.
        if (! this.connectedAccessories.isEmpty()) {
            stopListeningForAccessoryConnectionStateChanges();
            this.connectedAccessories.clear();
            this.connectionStateChangeListener = null;
        }

    }

    @Override
    public List<Accessory> getConnectedAccessories() {
        // A read-only view of the live list, so later connects and disconnects show through;
        // trying to change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(this.connectedAccessories);
    }

    public Accessory getConnectedAccessory() {
        if (!this.isConnected()) {
            return null;
        } else {
            // Returns the first accessory connected, in connection order.
            return this.connectedAccessories.get(0);
        }
    }

    public Accessory getConnectedAccessory(AccessoryParameters parameters) {
        for (Accessory accessory : this.connectedAccessories) {
            // Matches with AccessoryParameters.equals and returns the first match, or null if none
            // matches.
            if (accessory.getAccessoryParameters().equals(parameters)) {
                return accessory;
            }
        }

        return null;
    }

    @Override
    public boolean isConnected() {
        return !this.connectedAccessories.isEmpty();
    }

    public boolean isConnected(AccessoryParameters accessoryParameters) {
        for (Accessory accessory : this.connectedAccessories) {
            if (accessory.getAccessoryParameters().equals(accessoryParameters)) {
                return true;
            }
        }

        return false;
    }

    public boolean isConnected(Accessory accessory) {
        // Uses Accessory.equals through List.contains.
        return this.connectedAccessories.contains(accessory);
    }

    // Accessory update

    @Override
    public AccessoryProcess updateAccessory(final Accessory accessory, final AccessoryUpdateListener connectionStateChangeListener) {
       // Online and offline updates share one path and differ only in the TransactionMode passed
       // to the process.
       return this.internalUpdateAccessory(TransactionMode.ONLINE, accessory, connectionStateChangeListener);
    }

    public AccessoryProcess updateAccessoryOffline(final Accessory accessory, final AccessoryUpdateListener connectionStateChangeListener) {
        return this.internalUpdateAccessory(TransactionMode.OFFLINE, accessory, connectionStateChangeListener);
    }

    private UpdateAccessoryProcess internalUpdateAccessory(TransactionMode mode, final Accessory accessory, final AccessoryUpdateListener connectionStateChangeListener) {
        // Same guard order as connect: busy check, then null check, then set the flag.
        if (this.processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(Arrays.asList(new Object[]{accessory, connectionStateChangeListener}), Arrays.asList(new String[]{"accessory", "connectionStateChangeListener"}));
        Log.i(TAG, "Requesting accessory update");
        this.processTracker.setAccessoryProcessOngoing(true);
        EventDispatcher eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
        final UpdateAccessoryProcess process = new UpdateAccessoryProcess(provider, mode, eventDispatcher, this, accessory, new AccessoryUpdateListener() {
            @Override
            public void onCompleted(AccessoryProcess updateProcess, Accessory accessory, AccessoryProcessDetails details) {
                // An update never changes the connected list; it only clears the busy flag before
                // forwarding.
                processTracker.setAccessoryProcessOngoing(false);
                connectionStateChangeListener.onCompleted(updateProcess, accessory, details);
            }

            @Override
            public void onStatusChanged(AccessoryProcess updateProcess, Accessory accessory, AccessoryProcessDetails details) {
                connectionStateChangeListener.onStatusChanged(updateProcess, accessory, details);
            }
        });
        process.start();
        return process;
    }

    // Accessory connection status change

    @Override
    public void setConnectionStateChangeListener(
            AccessoryModuleConnectionStateChangeListener connectionStateChangeListener) {
        // Null is accepted; notifyAccessoryConnectionStateChanged then skips the notification.
        this.connectionStateChangeListener = connectionStateChangeListener;
    }

    /**
     * An Otto subscriber method; events arrive only while this module is registered, from the
     * first connect until the list empties or hardReset runs.
     */
    @Subscribe
    public void onAccessoryConnectionStateChanged(
            AccessoryConnectionStateChangedEvent event) {
        Log.d(TAG, "connection state change received :" + event.getConnectionState());
        this.handleConnectionStateChange(event.getAbstractAccessory(),
                event.getConnectionState());
    }

    private void notifyAccessoryConnectionStateChanged(Accessory accessory) {
        if (connectionStateChangeListener != null) {
            connectionStateChangeListener.onAccessoryConnectionStateChanged(accessory);
        }
    }

    private void startListeningForAccessoryConnectionStateChanges() {
        BusProvider.getInstance().register(this);
    }

    private void stopListeningForAccessoryConnectionStateChanges() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Public, but it skips the busy and null checks and sets the flag unconditionally, so callers
     * must check both first.
     */
    public AccessoryProcess internalDisconnectFromAccessory(final Accessory accessory,
                                                              final AccessoryDisconnectListener2 connectionStateChangeListener) {
        this.processTracker.setAccessoryProcessOngoing(true);
        EventDispatcher eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        final AccessoryDisconnectProcess process = new AccessoryDisconnectProcess(this.provider,
                eventDispatcher, this, accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(final AccessoryProcess disconnectProcess, final Accessory disconnectingAccessory, final AccessoryProcessDetails details) {
                connectionStateChangeListener.onStatusChanged(disconnectProcess, disconnectingAccessory, details);
            }

            @Override
            public void onCompleted(final AccessoryProcess disconnectProcess, final Accessory disconnectedAccessory, final AccessoryProcessDetails details) {
                // Only a COMPLETED disconnect removes the accessory the process reports and
                // notifies the module listener. A failed one keeps it listed.
                if (details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    connectedAccessories.remove(disconnectedAccessory);
                    notifyAccessoryConnectionStateChanged(accessory);
                    // Leaving the bus when the last accessory is removed means no more automatic
                    // disconnects until the next connect.
                    if (connectedAccessories.isEmpty()) {
                        stopListeningForAccessoryConnectionStateChanges();
                    }
                }
                // Cleared before forwarding, so the caller's onCompleted can start the next
                // accessory process.
                processTracker.setAccessoryProcessOngoing(false);
                connectionStateChangeListener.onCompleted(disconnectProcess, disconnectedAccessory, details);

            }
        });
        process.start();
        return process;
    }

}
