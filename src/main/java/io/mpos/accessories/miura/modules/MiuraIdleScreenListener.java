/*
 * Reports the outcome of drawing the idle screen. Each callback unregisters its chain handler
 * through module.mAccessory before touching the listener. The handler is therefore cleaned up even
 * when there is no one to tell.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

/**
 * Callback for displayIdleScreen. The listener may be null when the timer triggers the redraw, so
 * every call to it is guarded.
 */
final class MiuraIdleScreenListener implements ChainHandlerListener {
    /**
     * Read at callback time to reach mAccessory.
     */
    private MiuraDisplayModule module;
    private DisplayIdleScreenListener listener;

    /**
     * Neither argument is checked. module must be non-null, because both callbacks read mAccessory
     * through it.
     */
    MiuraIdleScreenListener(MiuraDisplayModule module, DisplayIdleScreenListener listener) {
        this.module = module;
        this.listener = listener;
    }

    /**
     * Success carries no data, only the accessory.
     */
    @Override
    public final void onSuccess(AbstractChainHandler operation) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // Null when the request came from IdleScreenTask. The handler is still removed in that
        // case.
        if (this.listener != null) {
            this.listener.success(this.module.mAccessory);
        }
    }

    @Override
    public final void onFailure(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        if (this.listener != null) {
            // Failures of a timer-driven redraw are dropped silently when no listener is set.
            this.listener.failure(this.module.mAccessory, error);
        }
    }
}
