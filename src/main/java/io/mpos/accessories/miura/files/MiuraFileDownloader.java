/*
 * Reads a queue of named files from a reader one at a time. loadFile queues names; start resets
 * currentIndex and calls loadNext, which installs one DownloadFileChainHandler for the current
 * file. That handler's callback here removes it, then either moves on to the next file or stops on
 * failure.
 */
package io.mpos.accessories.miura.files;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.DownloadFileChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads files from a reader one after another. Files are queued with loadFile, start reads them in
 * that order, and the listener hears once: success after the last file, or the first failure.
 */
public final class MiuraFileDownloader implements ChainHandlerListener {

    private final MiuraPaymentAccessory accessory;
    private final List<AccessoryFile> files = new ArrayList<>();
    private SuccessFailureListener listener;
    /**
     * Index of the file being read. Only start resets it, and onSuccess moves it on by one.
     */
    private int currentIndex;

    public MiuraFileDownloader(MiuraPaymentAccessory accessory) {
        this.accessory = accessory;
    }

    public void setListener(SuccessFailureListener listener) {
        this.listener = listener;
    }

    public void loadFile(String filename) {
        // The payload starts null. getFile returns this same object, so results are read back from
        // it.
        files.add(new AccessoryFile(filename, null));
    }

    /**
     * Returns the queued file of that name, with its payload once it has been read; null if no
     * such file was queued.
     */
    public AccessoryFile getFile(String filename) {
        for (AccessoryFile file : files) {
            if (file.getFilename().equals(filename)) {
                return file;
            }
        }
        return null;
    }

    public void start() {
        // Calling start again re-reads every queued file, starting from the first.
        currentIndex = 0;
        loadNext();
    }

    private void loadNext() {
        // With an empty queue this reports success at once. The result passed is always null, so
        // callers fetch payloads through getFile.
        if (currentIndex >= files.size()) {
            if (listener != null) {
                listener.onSuccess(null);
            }
            return;
        }
        accessory.addAndSetupChainHandler(new DownloadFileChainHandler(accessory, this, files.get(currentIndex)));
    }

    @Override
    public void onSuccess(AbstractChainHandler chainHandler) {
        accessory.removeChainHandler(chainHandler);
        currentIndex++;
        loadNext();
    }

    @Override
    public void onFailure(AbstractChainHandler chainHandler, MposError error) {
        // The index is not advanced, so files after the failed one are not read.
        accessory.removeChainHandler(chainHandler);
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
