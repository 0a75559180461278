/*
 * Shows a prompt on the Miura display and waits for the user to press one of the keys allowed by
 * the parameters, then reports the key, an error or an abort. start displays the text, centered if
 * asked. Only after that display succeeds is a KeyPressedHandler added to the accessory chain.
 * Every ending path goes through finishAfterIdle, which restores the idle screen if asked, and
 * then notifyResult, which clears state and calls the listener. The active and aborting flags make
 * callbacks that arrive after an abort do nothing.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.handlers.KeyPressedHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.KeyEventListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.localization.LocalizationServer;

public final class AskForConfirmationComponent implements InteractionTask {
    MiuraPaymentAccessory accessory;
    AskForConfirmationInteractionParameters parameters;

    private boolean active;
    boolean aborting;
    private AskForConfirmationListener listener;
    /**
     * Set only once the prompt is on screen; abort removes it from the chain if it is present.
     */
    KeyPressedHandler confirmationHandler;

    public AskForConfirmationComponent(MiuraPaymentAccessory accessory, AskForConfirmationInteractionParameters parameters, AskForConfirmationListener listener) {
        this.accessory = accessory;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * Chooses the callback by priority: an error wins, then a key, and with neither the
     * interaction counts as aborted, e.g. notifyResult(null, null) calls aborted().
     */
    final void notifyResult(ConfirmationKey key, MposError error) {
        active = false;
        aborting = false;
        confirmationHandler = null;

        if (error != null) {
            listener.failure(error);
        } else if (key != null) {
            listener.success(key);
        } else {
            listener.aborted();
        }
    }

    /**
     * The key and error are captured before the idle screen is shown and delivered whether that
     * display succeeds or fails; the display's own error is discarded.
     */
    final void finishAfterIdle(final ConfirmationKey key, final MposError error) {
        if (!parameters.isShowIdleScreen()) {
            notifyResult(key, error);
            return;
        }

        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                notifyResult(key, error);
            }
            @Override
            public final void failure(Accessory accessory, MposError displayError) {
                notifyResult(key, error);
            }
        });
    }

    @Override
    public final void start() {
        active = true;
        String[] text = parameters.getPrompt();
        if (parameters.isCenterText()) {
            // Centers each line to the display's line width before sending.
            text = LocalizationServer.centerArrayLines(text, accessory.getDisplayModule().getLineWidth());
        }
        accessory.getDisplayModule().displayText(text, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(Object input, Object outputs) {
                // abort may already have finished the interaction while the text was being
                // displayed; in that case no key handler is created.
                if (aborting || !active) {
                    return;
                }

                confirmationHandler = new KeyPressedHandler(accessory,
                        new ChainHandlerListener() {
                            // Left empty: the result arrives through keyEventReceived, not through
                            // the handler's success.
                            @Override
                            public final void onSuccess(AbstractChainHandler handler) {
                            }

                            @Override
                            public final void onFailure(AbstractChainHandler handler, MposError error) {
                                accessory.removeChainHandler(handler);
                                finishAfterIdle(null, error);
                            }
                        }, new KeyEventListener() {
                    @Override
                    public final void keyEventReceived(AbstractChainHandler handler, AccessoryKeyEvent key) {
                        ConfirmationKey confirmationKey;
                        // Keys outside the configured set are ignored and the handler keeps
                        // waiting, e.g. CANCEL does nothing when only OK is allowed.
                        switch (key) {
                            case OK:
                                confirmationKey = ConfirmationKey.OK;
                                break;
                            case CANCEL:
                                confirmationKey = ConfirmationKey.CANCEL;
                                break;
                            case BACK:
                                confirmationKey = ConfirmationKey.BACK;
                                break;
                            // NUMERIC is handled here and returns, so the shared check below only
                            // sees OK, CANCEL and BACK.
                            case NUMERIC:
                                if (parameters.getConfirmationKeys().contains(ConfirmationKey.NUMERIC)) {
                                    accessory.removeChainHandler(handler);
                                    finishAfterIdle(ConfirmationKey.NUMERIC, null);
                                }
                                return;
                            default:
                                return;
                        }

                        // The handler is taken off the chain before finishing, so no further key
                        // events are handled for this prompt.
                        if (parameters.getConfirmationKeys().contains(confirmationKey)) {
                            accessory.removeChainHandler(handler);
                            finishAfterIdle(confirmationKey, null);
                        }
                    }
                });
                accessory.addAndSetupChainHandler(confirmationHandler);
            }

            @Override
            public final void onOperationFailure(Object input, MposError error) {
                finishAfterIdle(null, error);
            }
        });
    }

    @Override
    public final boolean isBusy() {
        return active;
    }

    @Override
    public final void abort() {
        if (!active) {
            return;
        }

        if (aborting) {
            return;
        }
        aborting = true;

        // The handler may still be null if abort comes while the prompt is being displayed.
        if (confirmationHandler != null) {
            accessory.removeChainHandler(confirmationHandler);
        }
        // A null key and a null error make notifyResult report aborted.
        finishAfterIdle(null, null);
    }
}
