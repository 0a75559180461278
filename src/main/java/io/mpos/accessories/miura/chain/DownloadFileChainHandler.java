/*
 * Downloads a named file from the accessory into an AccessoryFile. start selects the file, and the
 * select response gives the file size, which sets up the buffer. requestNextChunk then issues read
 * binary commands at the current offset until the byte count reaches the size, stores the buffer
 * as the file payload and reports success. handleResponse drives each step, so the chain advances
 * only as responses arrive, with one read outstanding at a time.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.SelectFileCommand;
import io.mpos.accessories.miura.messages.apdu.ReadBinaryCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReadBinary;
import io.mpos.accessories.miura.messages.response.MiuraResponseSelectFile;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DownloadFileChainHandler extends AbstractChainHandler {

    /**
     * True until the select response is processed; after that each response reaching the chunk
     * branch is appended as file data.
     */
    private boolean awaitingSelect = true;
    private int expectedLength;
    private int bytesRead;
    private ByteArrayOutputStream buffer;
    private AccessoryFile file;

    public DownloadFileChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener, AccessoryFile file) {
        super(serviceListener, listener);
        this.file = file;
    }

    private void requestNextChunk() {
        new StringBuilder("step4_requestNextChunk=").append(file.getFilename());
        // A file size of zero finalises at once with an empty payload.
        if (this.bytesRead >= this.expectedLength) {
            new StringBuilder("step6_finalizeFile=").append(file.getFilename());
            this.file.setPayload(this.buffer.toByteArray());

            if (this.chainListener != null) {
                this.chainListener.onSuccess(this);
            }
        } else {
            int remaining = this.expectedLength - this.bytesRead;
            // Reads are capped at 252 bytes. For a 600-byte file the reads go offset 0 length 252,
            // offset 252 length 252, offset 504 length 96, and the next call finds 600 reached and
            // finalises.
            int toRead = remaining > 252 ? 252 : remaining;

            ReadBinaryCommand readBinaryCommand = new ReadBinaryCommand(this.bytesRead, toRead);

            this.listener.sendData(readBinaryCommand.toFrames().serialize());
        }

    }

    final protected void onError(DefaultMposError mposError) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        return new Class[] { MiuraResponseSelectFile.class, MiuraResponseReadBinary.class };
    }

    final public void start() {
        new StringBuilder("step2_selectFile=").append(file.getFilename());
        SelectFileCommand selectFileCommand = new SelectFileCommand(file.getFilename(), true);


        listener.sendData(selectFileCommand.toFrames().serialize());
    }

    /**
     * A failed select or read is reported straight to chainListener rather than through onError.
     */
    final public void handleResponse(MiuraResponse response) {
        boolean miuraResponseDoesServeDownloadChunk = (response instanceof MiuraResponseSelectFile || response instanceof MiuraResponseReadBinary);

        // A non-success status is reported as a failure only for select and read binary responses.
        if (!isSuccess(response) && miuraResponseDoesServeDownloadChunk) {
            if (this.chainListener != null) {
                this.chainListener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }

        } else {
            if (this.awaitingSelect && response instanceof MiuraResponseSelectFile) {
                MiuraResponseSelectFile miuraResponseSelectFile = (MiuraResponseSelectFile)response;
                int fileSize = miuraResponseSelectFile.getResponseTemplateValue();
                new StringBuilder("step3_setupExpectedFile: ").append(file.getFilename()).append(" size: ").append(fileSize);
                this.expectedLength = fileSize;
                // Resets the counters so the transfer starts at offset zero.
                this.bytesRead = 0;
                this.awaitingSelect = false;
                this.buffer = new ByteArrayOutputStream(this.expectedLength);
                this.requestNextChunk();
            } else {
                if (!this.awaitingSelect) {
                    byte[] chunk = response.getData();

                    try {
                        new StringBuilder("step5_readChunk length=").append(chunk.length);
                        this.buffer.write(chunk);
                        // The offset advances by the bytes actually returned, so a chunk shorter
                        // than requested is simply followed by another read from the new offset.
                        this.bytesRead += chunk.length;
                        this.requestNextChunk();
                    } catch (IOException e) {
                        Log.e("MiuraDownloadFileChainHandler", "Can't read chunk", e);
                        onError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                    }
                }
            }
        }
    }
}
