/*
 * Relays the result of showing text on the reader to a GenericOperationSuccessFailureListener.
 * Each callback unregisters the chain handler through module.mAccessory. It then reports to the
 * caller with that same accessory reference.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * Bridges the chain-handler result of displayText to the caller. The handler is removed from the
 * accessory before the caller hears back.
 */
final class MiuraDisplayTextListener implements ChainHandlerListener {
    /**
     * Used only to reach mAccessory at callback time.
     */
    private MiuraDisplayModule module;
    private GenericOperationSuccessFailureListener listener;
    /**
     * Stored as given, not copied, so any change the caller makes to the array before success
     * shows up in what is returned.
     */
    private String[] texts;

    /**
     * None of the arguments is checked. A null module fails on the first callback.
     */
    MiuraDisplayTextListener(MiuraDisplayModule module, GenericOperationSuccessFailureListener listener, String[] texts) {
        this.module = module;
        this.listener = listener;
        this.texts = texts;
    }

    @Override
    public final void onSuccess(AbstractChainHandler operation) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // Success hands back the same text array that was displayed. The listener is not
        // null-checked, so displayText needs a non-null listener.
        this.listener.onOperationSuccess(this.module.mAccessory, this.texts);
    }

    @Override
    public final void onFailure(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // Failure passes the chain error through unchanged. The handler has already been removed,
        // so the caller may start a new operation at once.
        this.listener.onOperationFailure(this.module.mAccessory, error);
    }
}
