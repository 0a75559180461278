/*
 * Relays the outcome of a confirmation interaction from its chain handler to an
 * InteractionConfirmationListener. Each callback first casts module.mAccessory to
 * MiuraPaymentAccessory to unregister the handler. It then passes the uncast accessory on to the
 * caller.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.InteractionListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;

/**
 * Callback for requestConfirmation. In both outcomes the key-press handler is removed before the
 * caller is told.
 */
final class MiuraConfirmationListener implements InteractionListener {
    /**
     * Used only to reach mAccessory, which is read on each callback rather than stored at
     * construction.
     */
    private MiuraInteractionModule module;
    private InteractionConfirmationListener listener;

    MiuraConfirmationListener(MiuraInteractionModule module, InteractionConfirmationListener listener) {
        this.module = module;
        this.listener = listener;
    }

    /**
     * The error from the chain reaches the caller unchanged, with no wrapping or mapping.
     */
    @Override
    public final void interactionFailed(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // The listener is not null-checked, so requestConfirmation needs a non-null listener.
        this.listener.failure(this.module.mAccessory, error);
    }

    @Override
    public final void interactionCompleted(AbstractChainHandler operation, InteractionResult result) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // Passes the device's InteractionResult through unchanged.
        this.listener.success(this.module.mAccessory, result);
    }

}
