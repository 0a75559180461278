/*
 * Simulates a connection to an accessory without any real transport. sendData discards its bytes,
 * and connect keeps no reference to the delegate, so no incoming data is ever produced. connect
 * and disconnect each start a Bolts background task that sleeps for the configured short delay,
 * updates the connection state and then calls the listener. The connect outcome comes from the
 * accessory connection behavior in the shared mock configuration singleton. Listener callbacks
 * therefore run on a background thread, never on the caller's thread.
 */
package io.mpos.shared.mock;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

public class MockCommunicationModule extends CommunicationModule {

    public MockCommunicationModule(AccessoryParameters parameters) {
        super(parameters);
    }

    @Override
    public void sendData(byte[] data) {
    }

    @Override
    public void connect(final CommunicationDelegate communicationDelegate, final SuccessFailureListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // The delay comes before any state change. If the sleep is interrupted, the
                // InterruptedException leaves call() and faults the task, so neither the state nor
                // the listener is touched.
                Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());

                MockConfiguration.AccessoryConnectionBehavior accessoryConnectionBehavior = MockConfigurationProvider.getInstance().getAccessoryConnectionBehavior();
                // Each handled outcome sets the state before notifying the listener, so a listener
                // that reads the state sees the new value. Both failure outcomes leave the state
                // DISCONNECTED.
                switch (accessoryConnectionBehavior) {
                    case SUCCESS:
                        setConnectionState(AccessoryConnectionState.CONNECTED);
                        listener.onSuccess(null);
                        break;
                    case NOT_FOUND:
                        setConnectionState(AccessoryConnectionState.DISCONNECTED);
                        listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Mock AccessortConnectionBehaviour.NOT_FOUND"));
                        break;
                    case BUSY:
                        setConnectionState(AccessoryConnectionState.DISCONNECTED);
                        listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock AccessortConnectionBehaviour.BUSY"));
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void disconnect(final SuccessFailureListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                // Disconnect ignores the configured connection behavior and always reports success
                // after the delay.
                Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());
                setConnectionState(AccessoryConnectionState.DISCONNECTED);
                listener.onSuccess(null);
                return null;
            }
        });
    }
}
