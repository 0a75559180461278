/*
 * Uploads one AccessoryFile to the accessory as a chain step, reading it from a base64 cache file
 * when one exists, or else from the in-memory payload. start selects the file, and each reply then
 * drives the next action. A successful select sends a progress display. A stream reply without MD5
 * sends one chunk of up to 128 KiB if a display was sent before, or another display otherwise.
 * chunkPending alternates between these two actions, while offset and progressTracker advance per
 * chunk. Once the stream is exhausted, a final stream command is sent, and the MD5 in a later
 * reply is compared with the expected value before success or failure goes to chainListener.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.TextProgressBar;
import io.mpos.accessories.miura.prompts.PromptCodes;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.DisplayTextCommand;
import io.mpos.accessories.miura.messages.apdu.SelectFileCommand;
import io.mpos.accessories.miura.messages.apdu.StreamBinaryCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseEmpty;
import io.mpos.accessories.miura.messages.response.MiuraResponseSelectFile;
import io.mpos.accessories.miura.messages.response.MiuraResponseStreamBinary;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.BASE64DecoderStream;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class UploadFileChainHandler extends AbstractChainHandler {
    private AccessoryFile file;
    private TextProgressBar progressTracker;
    /**
     * The display lines. Slots 2 and 3 are overwritten with the bar and percentage on every
     * update, so the array passed in needs at least four entries, and the caller's array is
     * changed.
     */
    private String[] lines;
    private InputStream stream;
    /**
     * Reused for every chunk; its 128 * 1024 = 131072 bytes cap one read, though a read may return
     * fewer.
     */
    private byte[] buffer;
    /**
     * Accessory-side position of the next chunk; for example, it reaches 131072 after a first full
     * chunk.
     */
    private int offset;
    private long totalLength;
    /**
     * Set once the stream reports its end; only logged with the MD5 result.
     */
    private boolean uploadComplete;
    /**
     * Non-null when the cache held the file; it is deleted as soon as an MD5 reply arrives,
     * whether or not the MD5 matches.
     */
    private File cachedFile;
    /**
     * True after a display update has been sent, so that the next stream reply without MD5 sends
     * data; cleared as the chunk goes out.
     */
    private boolean chunkPending;

    public UploadFileChainHandler(final MiuraPaymentAccessory paymentAccessory, final String[] displayCommand,
            final TextProgressBar progress, final ChainHandlerListener listener, final AccessoryFile file) {
        super(paymentAccessory, listener);

        this.offset = 0;
        this.totalLength = 0;
        this.uploadComplete = false;

        this.file = file;
        this.progressTracker = progress;
        this.lines = displayCommand;
        this.buffer = new byte[128 * 1024];

        // take the file from the cache if it is there
        this.cachedFile = CacheHelper.getInstance().getLocation(this.file.getFilename());
        new StringBuilder("file is cached: ").append(this.file.getFilename()).append(" location=").append(this.cachedFile);
        if (this.cachedFile != null) {
            try {
                // The cache holds base64 text, so the stream decodes it; totalLength is the
                // encoded file's size on disk, not the decoded byte count.
                this.stream = new BASE64DecoderStream(new BufferedInputStream(new FileInputStream(this.cachedFile)), true);
                totalLength = this.cachedFile.length();
            } catch (final FileNotFoundException e) {
                Log.e("UploadFileChainHandler", "cached file isn't accessible", e);
                if (this.chainListener != null) {
                    this.chainListener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "cached file isn't accessible"));
                }
            }
            return;
        }

        // in case it's not on the cache, use the stream that we have from the payload
        this.stream = new ByteArrayInputStream(this.file.getPayload());
        totalLength = file.getPayload().length;
    }

    private void sendDisplayText() {
        final int column_width = this.listener.getDisplayModule().getLineWidth();
        this.lines[2] = this.progressTracker.renderBar();
        this.lines[3] = this.progressTracker.getPercentText();
        // lines is replaced by the centred result, so later updates start from text that is
        // already centred.
        this.lines = LocalizationServer.centerArrayLines(this.lines, column_width);

        final boolean canDisplayUtf8 = this.listener.supportsUTF8();
        // UTF-8 preparation runs after centring and only when the listener supports it; the
        // command is flagged to match.
        if (canDisplayUtf8) {
            PromptCodes.prepareUtf8Lines(this.lines);
        }

        final DisplayTextCommand displayCommand = new DisplayTextCommand(this.lines, false);
        displayCommand.setUtf8(canDisplayUtf8);
        this.chunkPending = true;
        this.listener.sendData(displayCommand.toFrames().serialize());
    }

    @Override
    protected final void onError(final DefaultMposError reason) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, reason);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[]{MiuraResponseSelectFile.class,
                MiuraResponseStreamBinary.class,
                MiuraResponseEmpty.class};
    }

    @Override
    public final void start() {
        new StringBuilder("step2_selectFile: ").append(this.file.getFilename());
        final SelectFileCommand selectFileCommand = new SelectFileCommand(this.file.getFilename(), false);
        this.listener.sendData(selectFileCommand.toFrames().serialize());
    }

    @Override
    public final void handleResponse(final MiuraResponse response) {
        new StringBuilder("handling: ").append(response);
        // These are the three handled classes; a failing status on any other response type is not
        // treated as an error here.
        final boolean recognized = (response instanceof MiuraResponseSelectFile)
                || (response instanceof MiuraResponseStreamBinary)
                || (response instanceof MiuraResponseEmpty);

        // if there's any error on a recognized message, report an error
        if (!isSuccess(response) && recognized) {
            onError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            return;
        }

        // handling of the responses in order
        if (response instanceof MiuraResponseSelectFile) {
            // A successful select starts the loop with a display update rather than data.
            this.sendDisplayText();
            return;
        }

        if (response instanceof MiuraResponseStreamBinary) {
            final MiuraResponseStreamBinary bindata = (MiuraResponseStreamBinary) response;
            final byte[] md5bytes = bindata.getMd5Sum();
            // if no MD5 is received, we then must send a chunk again
            if (md5bytes == null) {
                // a display text was sent before: send the next chunk
                if (this.chunkPending) {
                    // attempt to send the chunk to the accessory
                    this.chunkPending = false;
                    int bytesRead;
                    try {
                        // read may return fewer bytes than the buffer holds, and -1 marks the end
                        // of the decoded stream.
                        bytesRead = this.stream.read(this.buffer);

                        new StringBuilder("streaming chunk: offset=").append(offset).append(" bytesRead=").append(bytesRead)

                                .append(" totalLength=").append(totalLength).append(" available=").append(stream.available());
                        if (bytesRead == -1) {
                            // the upload has finished, request MD5 checksum
                            this.uploadComplete = true;
                            // A zero-length command with its last flag true, sent at the final
                            // offset; for example, after chunks of 131072 and 68928 bytes, offset
                            // is 200000.
                            final StreamBinaryCommand streamBinaryCommand = new StreamBinaryCommand(this.offset, 0, 2550, true);
                            this.listener.sendData(streamBinaryCommand.toFrames().serialize());
                        } else {
                            // stream the data offset on the accessory
                            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                            dataStream.write(this.buffer, 0, bytesRead);

                            // The header carries this chunk's offset and length, and the raw bytes
                            // follow as a separate send; offset moves on only after both sends
                            // have been made.
                            final StreamBinaryCommand streamBinaryCommand = new StreamBinaryCommand(this.offset, bytesRead, 2550,
                                    false);
                            this.listener.sendData(streamBinaryCommand.toFrames().serialize());

                            // we have to send both the header and the payload
                            this.listener.sendData(dataStream.toByteArray());
                            dataStream.close();
                            this.offset += bytesRead;
                            // Progress grows by the same decoded byte count as offset.
                            this.progressTracker.addProgress(bytesRead);
                        }
                    } catch (final Exception e) {
                        // Errors are logged and reported only when chainListener is set; otherwise
                        // they are swallowed.
                        if (this.chainListener != null) {
                            Log.e("UploadFileChainHandler", "Can't send file to accessory", e);
                            this.chainListener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                                    e.getLocalizedMessage()));
                        }
                    }
                } else {
                    // No chunk is pending, so a progress update goes first, and the stream reply
                    // after it sends the chunk.
                    this.sendDisplayText();
                }
                return;
            }

            // an MD5 checksum was received: compare it with the expected one
            final String receivedMD5 = ByteHelper.toHexShortString(md5bytes);
            new StringBuilder("step4_checkFileMD5 file=").append(this.file.getMD5())
                    .append(", response=").append(receivedMD5)
                    .append(" done=").append(this.uploadComplete);

            if (this.cachedFile != null) {
                new StringBuilder("deleting cached file: ").append(this.cachedFile);
                // Deleted before the comparison, so the cached copy is removed even when the MD5
                // check fails.
                this.cachedFile.delete();
            }
            // A null expected MD5 skips the check and counts as success; otherwise the expected
            // string must equal the hex text from toHexShortString exactly, case included.
            if (this.file.getMD5() != null && !this.file.getMD5().equals(receivedMD5)) {
                Log.e("UploadFileChainHandler", "MD5 mismatch on uploaded file. Expected: " + this.file.getMD5() + ", was: " + receivedMD5);
                if (this.chainListener != null) {
                    this.chainListener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                }
            } else {
                // inform the controller that the file was uploaded to continue the chain
                if (this.chainListener != null) {
                    new StringBuilder("inform listener success: ").append(this.file.getFilename());
                    this.chainListener.onSuccess(this);
                }
            }
            return;
        }
    }
}
