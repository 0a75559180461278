/*
 * Sends a transaction abort request and judges the abort response in one of two modes. In the
 * default mode a normal-processing status word is success and anything else is an accessory error.
 * With expectErrorResponse set, one specific status word pair counts as success, and any other
 * non-success status fails with the response text in the error message.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.TransactionAbortRequest;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;

public final class ConditionalAbortChainHandler extends AbstractChainHandler {

    /**
     * Status word pair compared byte by byte with SW1 and SW2 of the abort response when an error
     * response is expected.
     */
    private static final byte[] expectedStatus = new byte[] { (byte)0x9f, (byte)0x41 };

    private boolean expectErrorResponse;

    public ConditionalAbortChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener) {
        // Defaults to the plain mode, where only normal processing counts as success.
        this(serviceListener, false, listener);
    }

    public ConditionalAbortChainHandler(MiuraPaymentAccessory serviceListener, boolean expectErrorResponse, ChainHandlerListener listener) {
        super(serviceListener, listener);
        this.expectErrorResponse = expectErrorResponse;
    }

    final protected void onError(DefaultMposError mposError) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        return new Class[] { MiuraResponseAbort.class };
    }

    final public void start() {
        FramedCommand frames = new TransactionAbortRequest().toFrames();

        this.listener.sendData(frames.serialize());
    }

    final public void handleResponse(MiuraResponse response) {
        if(response instanceof MiuraResponseAbort) {
            if (this.expectErrorResponse) {
                MiuraResponseAbort miuraResponse = (MiuraResponseAbort) response;

                if (!isSuccess(response)) {
                    if (miuraResponse.getSw1() == expectedStatus[0] && miuraResponse.getSw2() == expectedStatus[1]) {
                        if (this.chainListener != null) {
                            this.chainListener.onSuccess(this);
                        }
                    } else {
                        // Builds its own error carrying the response text rather than using
                        // failWithAccessoryError, so the failure includes the received status.
                        this.onError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "received error response for abort: " + response.toString()));
                    }
                }
            } else {
                if (isSuccess(response)) {
                    if (this.chainListener != null) {
                        this.chainListener.onSuccess(this);
                    }
                } else {
                    failWithAccessoryError();
                }
            }
        }
    }
}
