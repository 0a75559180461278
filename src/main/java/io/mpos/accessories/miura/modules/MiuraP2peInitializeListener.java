/*
 * Handles the result of a P2PE initialise command. On success it unregisters that handler and
 * starts a fresh MiuraFileDownloader. The keys listener then reads the payloads back from that
 * same downloader. The caller's listener therefore hears only after all four files are read or
 * after the first read failure.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.files.MiuraFileDownloader;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;

/**
 * After P2PE initialize succeeds, loads four files from the device, then reports their contents
 * through MiuraDeviceKeysLoadedListener.
 */
final class MiuraP2peInitializeListener implements ChainHandlerListener {
    private MiuraSecurityModule module;
    private EncryptionInitializeListener listener;

    MiuraP2peInitializeListener(MiuraSecurityModule module, EncryptionInitializeListener listener) {
        this.module = module;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(AbstractChainHandler operation) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // A new downloader is made for each initialise, so files from an earlier run are never
        // mixed in.
        MiuraFileDownloader controller = new MiuraFileDownloader((MiuraPaymentAccessory) this.module.mAccessory);
        // Set before start: the downloader skips a null listener, so the result would otherwise be
        // lost.
        controller.setListener(new MiuraDeviceKeysLoadedListener(this.module, controller, this.listener));
        // The file names here must match the ones MiuraDeviceKeysLoadedListener reads back with getFile.
        controller.loadFile("suggested-iksn.txt");
        controller.loadFile("prod-sign.crt");
        controller.loadFile("terminal.crt");
        controller.loadFile("temp-keyload.crt");
        // Loads the queued files; the result arrives in MiuraDeviceKeysLoadedListener.
        controller.start();
    }

    /**
     * On failure, no files are read.
     */
    @Override
    public final void onFailure(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // Not null-checked, so initializeEncryption needs a non-null listener.
        this.listener.failure(this.module.mAccessory, error);
    }
}
