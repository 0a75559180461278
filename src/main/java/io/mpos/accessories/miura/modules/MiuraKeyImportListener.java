/*
 * Reports the outcome of the IMPORT step to the EncryptionActivateListener held by its parent
 * MiuraKeyUploadListener, after unregistering the chain handler.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.errors.MposError;

/**
 * Final step of activateEncryption. It reports the result of the P2PE IMPORT that follows the key
 * upload.
 */
final class MiuraKeyImportListener implements ChainHandlerListener {
    /**
     * Supplies both module and listener through the parent's package-private fields. Nothing is
     * copied here, so both are read at callback time.
     */
    private MiuraKeyUploadListener parent;

    MiuraKeyImportListener(MiuraKeyUploadListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(AbstractChainHandler operation) {
        ((MiuraPaymentAccessory) this.parent.module.mAccessory).removeChainHandler(operation);
        // Success carries no data and the flag false.
        this.parent.listener.success(this.parent.module.mAccessory, null, false);
    }

    @Override
    public final void onFailure(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.parent.module.mAccessory).removeChainHandler(operation);
        // Errors pass through unchanged, and the listener is not null-checked, as in the upload
        // step.
        this.parent.listener.failure(this.parent.module.mAccessory, error);
    }
}
