package io.mpos.accessories.miura;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.UploadFileChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uploads files to Miura accessories.
 */
public final class MiuraFileUploader implements ChainHandlerListener {
    private MiuraPaymentAccessory accessory;
    private SuccessFailureListener listener;
    /**
     * Holds AccessoryFile entries in upload order; currentIndex points to the one being uploaded.
     */
    private List files = Collections.synchronizedList(new ArrayList());
    private String[] displayLines;
    private TextProgressBar progressBar;
    private int totalBytes = 0;
    private int currentIndex = 0;

    /**
     * Constructor.
     * <p>
     * <p> The miuraPaymentAccessory passed to the constructor will be used internally for communication.
     * Also the files are uploaded to that accessory.
     *
     * @param accessory The miura payment device
     * @param displayLines the lines shown on the reader during the upload
     * @param listener  receiver for success or failure events.
     */
    public MiuraFileUploader(MiuraPaymentAccessory accessory, String[] displayLines, SuccessFailureListener listener) {
        this.accessory = accessory;
        this.listener = listener;
        this.displayLines = displayLines;
        this.progressBar = new TextProgressBar(accessory.getDisplayModule().getLineWidth());
    }

    /**
     * On failure the listener is notified here, but the caller goes on, and a missing cached file
     * is still queued.
     */
    private void queueFile(AccessoryFile file, boolean calculateMD5) {
        try {
            if (calculateMD5) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Empty or absent payloads get no checksum.
                if (file.getPayload() != null && file.getPayload().length > 0) {
                    file.setMD5(ByteHelper.toHexShortString(md.digest(file.getPayload())));
                }
            }

            if (file.getPayload() == null) {
                File localFile = CacheHelper.getInstance().getLocation(file.getFilename());

                if (localFile != null) {
                    // cached files are Base64 encoded, the decoded size is about 3/4 of it
                    totalBytes += localFile.length() * 3 / 4;
                } else {
                    Log.e("MiuraAccessoryFileUploader", "file does not exist in cache:" + file.getFilename());
                    listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                }
            } else {
                totalBytes += file.getPayload().length;
            }
            // The file is queued even when it was not found in the cache.
            files.add(file);
        } catch (Exception e) {
            Log.e("MiuraAccessoryFileUploader", "can't add file: " + file.getFilename(), e);
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }
    }

    private void uploadNext() {
        // One chain handler per file; the next one is only created once the previous one reports
        // back.
        UploadFileChainHandler handler = new UploadFileChainHandler(accessory, displayLines, this.progressBar, this, (AccessoryFile) files.get(currentIndex));
        this.accessory.addAndSetupChainHandler(handler);
    }

    /**
     * Begin uploading files to the receiver.
     * <p>
     * <p> Goes into uploading mode and starts iterating over all set files.
     */
    public final void start() {
        // The total must be set before the first upload, so all files have to be added before
        // start.
        this.progressBar.setTotal(totalBytes);
        // With no queued files there is nothing to upload, so the listener is told right away.
        if (files.isEmpty()) {
            listener.onSuccess(null);
            return;
        }
        uploadNext();
    }

    @Override
    public final void onSuccess(AbstractChainHandler chainer) {
        new StringBuilder("Uploading file was successful ").append(((AccessoryFile) files.get(currentIndex)).getFilename());
        // Removed before moving on, so only one upload handler is active on the accessory at a
        // time.
        this.accessory.removeChainHandler(chainer);
        currentIndex++;
        // The success listener is called once, after the last file.
        if (currentIndex >= files.size()) {
            listener.onSuccess(null);
        } else {
            uploadNext();
        }
    }

    @Override
    public final void onFailure(AbstractChainHandler chainer, MposError error) {
        new StringBuilder("Uploading file failed ").append(((AccessoryFile) files.get(currentIndex)).getFilename());
        this.accessory.removeChainHandler(chainer);
        // The first failure ends the sequence; the remaining files are not uploaded.
        listener.onFailure(error);
    }

    /**
     * Add a file to the upload queue.
     * <p>
     * <p> A file with payload will just be dispatched as a file.
     * A file without payload will be loaded from {@link CacheHelper}.
     * If the file is not found onFailure will be called.
     *
     * @param file The file to be uploaded.
     */
    public final void addFile(AccessoryFile file) {
        // Files added this way always get an MD5 when they have a payload.
        queueFile(file, true);
    }

    /**
     * Add a String as a file to the upload queue.
     *
     * @param filename     Filename of the file to upload
     * @param content      Text which will be uploaded
     * @param calculateMD5 not used, the MD5 checksum of text files is always calculated
     */
    public final void addTextFile(String filename, String content, boolean calculateMD5) {
        // A null content is ignored without any notice to the listener.
        if (content == null) {
            return;
        }
        try {
            // The text is uploaded as UTF-8 bytes, and the checksum is always calculated whatever
            // the flag says.
            addBytesFile(filename, content.getBytes("UTF-8"), true);

        } catch (UnsupportedEncodingException e) {
            Log.e("AccessoryFileUploader", "can't add file: " + filename, e);
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }
    }

    /**
     * Add a byte array as a file to the upload queue.
     *
     * @param filename     Filename of the file to upload
     * @param content      Bytes which will be uploaded
     * @param calculateMD5 Whether the MD5 checksum of the content is calculated
     */
    public final void addBytesFile(String filename, byte[] content, boolean calculateMD5) {
        // A null content is ignored without any notice to the listener.
        if (content == null) {
            return;
        }
        try {
            AccessoryFile file = new AccessoryFile(filename, content);
            queueFile(file, calculateMD5);

        } catch (Exception e) {
            Log.e("AccessoryFileUploader", "can't add file: " + filename, e);
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }
    }
}
