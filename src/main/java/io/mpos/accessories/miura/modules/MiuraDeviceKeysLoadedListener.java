/*
 * Turns the four files read by a MiuraFileDownloader into an AccessoryKeysWrapper for an
 * EncryptionInitializeListener. onSuccess ignores its argument and reads each payload back through
 * the same downloader. It therefore works only with the controller that ran the reads.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.files.MiuraFileDownloader;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Collects the loaded device files into a keys map for the initialize listener.
 */
final class MiuraDeviceKeysLoadedListener implements SuccessFailureListener {
    private MiuraSecurityModule module;
    /**
     * Must be the downloader that read the files, since getFile finds them by exact name among its
     * queued entries.
     */
    private MiuraFileDownloader controller;
    private EncryptionInitializeListener listener;

    MiuraDeviceKeysLoadedListener(MiuraSecurityModule module, MiuraFileDownloader controller, EncryptionInitializeListener listener) {
        this.module = module;
        this.controller = controller;
        this.listener = listener;
    }

    /**
     * Unlike success, this path builds no wrapper. The listener is not null-checked on either
     * path.
     */
    @Override
    public final void onFailure(MposError error) {
        // Errors from the file load reach the caller unchanged.
        this.listener.failure(this.module.mAccessory, error);
    }

    @Override
    public final void onSuccess(Object result) {
        // Starts with an empty map that is filled through the setters.
        AccessoryKeysWrapper keys = new AccessoryKeysWrapper(new HashMap<>());
        try {
            AccessoryFile file = this.controller.getFile("suggested-iksn.txt");
            // Each payload is decoded as UTF-8. A missing file would make getPayload fail with a
            // NullPointerException, which this catch does not handle.
            keys.setIksn(new String(file.getPayload(), "utf-8"));
            file = this.controller.getFile("prod-sign.crt");
            keys.setProductSigning(new String(file.getPayload(), "utf-8"));
            file = this.controller.getFile("terminal.crt");
            keys.setTerminal(new String(file.getPayload(), "utf-8"));
            file = this.controller.getFile("temp-keyload.crt");
            keys.setTemporaryKeyLoading(new String(file.getPayload(), "utf-8"));
            // Success is reported only after all four payloads are decoded. The caller receives
            // getWrappedData, not the wrapper itself.
            this.listener.success(this.module.mAccessory, keys.getWrappedData());
        } catch (UnsupportedEncodingException e) {
            Log.e("MiuraSecurityModule", "can't encode utf-8 string", e);
            this.listener.failure(this.module.mAccessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }
    }

}
