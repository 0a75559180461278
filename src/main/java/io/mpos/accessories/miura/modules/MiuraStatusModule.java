/*
 * Turns a Miura payment accessory's status, battery, card, key and PIN reports into calls on the
 * shared status-module listener interfaces. Each attach method wraps the caller's listener in
 * anonymous adapters, passes them to a dedicated chain handler, and registers that handler on the
 * accessory through addAndSetupChainHandler. Success and ongoing updates leave the handler
 * registered, while a failure removes it from the accessory before the caller hears of the error.
 * The only shared state is the inherited mAccessory, which every method casts to
 * MiuraPaymentAccessory.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.handlers.AccessoryStatusHandler;
import io.mpos.accessories.miura.handlers.BatteryStatusHandler;
import io.mpos.accessories.miura.handlers.CardStatusHandler;
import io.mpos.accessories.miura.handlers.KeyPressedHandler;
import io.mpos.accessories.miura.handlers.PinUpdateHandler;
import io.mpos.accessories.miura.listeners.AccessoryStatusListener;
import io.mpos.accessories.miura.listeners.BatteryStatusListener;
import io.mpos.accessories.miura.listeners.CardStatusListener;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.KeyEventListener;
import io.mpos.accessories.miura.listeners.PinUpdateListener;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;
import io.mpos.shared.errors.DefaultMposError;

public class MiuraStatusModule extends AbstractStatusModule {

    /**
     * The accessory is kept as the general PaymentAccessory type, but every attach method casts it
     * to MiuraPaymentAccessory, so passing any other accessory fails with a ClassCastException at
     * the first attach call rather than here.
     */
    public MiuraStatusModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(final AccessoryStatusUpdateListener listener) {
        // The handler gets two adapters: a ChainHandlerListener for the one-time outcome and an
        // AccessoryStatusListener for every later state change. Both forward to the same caller
        // listener.
        AccessoryStatusHandler chain = new AccessoryStatusHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {

            @Override
            public void onSuccess(AbstractChainHandler chain) {
                // A null listener is tolerated: the handler is still built and registered, and its
                // results are simply dropped.
                if (listener != null) {
                    listener.success(mAccessory);
                }
            }

            // Removing the handler first means a failed subscription stops receiving device
            // messages before the caller is told, so a listener that reattaches from inside
            // failure() adds a fresh handler rather than sitting beside the failed one.
            @Override
            public void onFailure(AbstractChainHandler chain, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chain);

                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }
        }, new AccessoryStatusListener() {

            // Fires for each state change after setup, so update() may be called many times on one
            // listener, while success() is called once.
            @Override
            public void accessoryStateChanged(AccessoryState state) {
                if (listener != null) {
                    listener.update(mAccessory, state);
                }
            }

        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chain);
    }

    @Override
    public void attachToBatteryStatusUpdates(final AccessoryBatteryStatusUpdateListener listener) {
        // One BatteryStatusListener carries both the outcome and the updates here. The first
        // reading arrives through batteryStatusReceived and is passed to success(), so the caller
        // gets a battery level with its success report.
        BatteryStatusHandler chain = new BatteryStatusHandler((MiuraPaymentAccessory) mAccessory, new BatteryStatusListener() {

            @Override
            public void batteryStatusReceived(int percentLeft, AccessoryBatteryState state) {
                if (listener != null) {
                    // The listener API takes the state before the percentage, the reverse of the
                    // order in which the handler supplies them.
                    listener.success(mAccessory, state, percentLeft);
                }
            }

            // The failure carries a DefaultMposError rather than a plain MposError. As in the
            // other modules, the handler is deregistered before the caller is told.
            @Override
            public void batteryStatusFailed(AbstractChainHandler chain, DefaultMposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chain);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }

            @Override
            public void batteryStatusChanged(int percentLeft, AccessoryBatteryState state) {
                if (listener != null) {
                    listener.update(mAccessory, state, percentLeft);
                }
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chain);
    }

    @Override
    public void attachToCardStatusUpdates(final AccessoryCardStatusUpdateListener listener) {
        // As with battery, the first card event goes to success() with its payload, and later
        // insertions or removals go to update().
        CardStatusHandler chain = new CardStatusHandler((MiuraPaymentAccessory) mAccessory, new CardStatusListener() {

            @Override
            public void cardStatusReceived(AccessoryCardEvent event) {
                if (listener != null) {
                    listener.success(mAccessory, event);
                }
            }

            // This removes the failing card handler so that it no longer gets card messages.
            @Override
            public void cardStatusFailed(AbstractChainHandler chain, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chain);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }

            @Override
            public void cardStatusChanged(AccessoryCardEvent event) {
                if (listener != null) {
                    listener.update(mAccessory, event);
                }
            }
        });
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chain);
    }

    @Override
    public void attachToKeyPressedUpdates(final AccessoryKeyUpdateListener listener) {
        // The key handler reports setup through the generic ChainHandlerListener; individual key
        // presses then arrive through KeyEventListener.
        KeyPressedHandler chain = new KeyPressedHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {

            @Override
            public void onSuccess(AbstractChainHandler chain) {
                if (listener != null) {
                    listener.success(mAccessory);
                }
            }

            @Override
            public void onFailure(AbstractChainHandler chain, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chain);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }
        }, new KeyEventListener() {

            // The updatedChain argument is ignored. Only the event is forwarded, and the accessory
            // is taken from the module instead.
            @Override
            public void keyEventReceived(AbstractChainHandler updatedChain, AccessoryKeyEvent event) {
                if (listener != null) {
                    listener.update(mAccessory, event);
                }
            }

        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chain);
    }

    @Override
    public void attachToPinUpdates(final AccessoryPinUpdateListener listener) {
        // This follows the same pattern as key presses. The setup outcome goes through
        // ChainHandlerListener, and each PIN entry event comes through PinUpdateListener.
        PinUpdateHandler chain = new PinUpdateHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {

            @Override
            public void onSuccess(AbstractChainHandler chain) {
                if (listener != null) {
                    listener.success(mAccessory);
                }
            }

            @Override
            public void onFailure(AbstractChainHandler chain, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chain);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }
        }, new PinUpdateListener() {

            // remainingTries is passed on unchanged from the handler, so any range or meaning it
            // has is set by PinUpdateHandler and not here.
            @Override
            public void pinEventReceived(AccessoryPinEvent event, int remainingTries) {
                if (listener != null) {
                    listener.update(mAccessory, event, remainingTries);
                }
            }

        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chain);
    }

}
