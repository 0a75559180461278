/*
 * Second stage of activating encryption. When the key upload reports success, it queues a P2PE
 * IMPORT chain handler whose result goes to a new MiuraKeyImportListener. On failure, it reports
 * the error straight to the activate listener.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.P2PEChainHandler;
import io.mpos.accessories.miura.chain.P2PEOperation;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

/**
 * Runs after all key files are uploaded and only then starts the IMPORT, so the device never
 * imports files that are only partly uploaded.
 */
final class MiuraKeyUploadListener implements SuccessFailureListener {
    /**
     * Package-private so that MiuraKeyImportListener can read them through its parent reference.
     */
    final MiuraSecurityModule module;
    final EncryptionActivateListener listener;

    MiuraKeyUploadListener(MiuraSecurityModule module, EncryptionActivateListener listener) {
        this.module = module;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        // The upload result is ignored; the import takes no data from it.
        P2PEChainHandler import_ = new P2PEChainHandler((MiuraPaymentAccessory) this.module.mAccessory, P2PEOperation.IMPORT, new MiuraKeyImportListener(this));
        ((MiuraPaymentAccessory) this.module.mAccessory).addAndSetupChainHandler(import_);
    }

    @Override
    public final void onFailure(MposError error) {
        // An upload failure ends activation; IMPORT never runs.
        this.listener.failure(this.module.mAccessory, error);
    }

}
