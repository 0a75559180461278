/*
 * Runs a single abort exchange with the accessory: start sends a framed transaction abort request,
 * and handleResponse waits for the matching abort response. A normal-processing status word
 * reports success to chainListener. Any other status goes through failWithAccessoryError to
 * onError, which reports an accessory error as a failure.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.TransactionAbortRequest;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.shared.errors.DefaultMposError;

public final class AbortChainHandler extends AbstractChainHandler {

    public AbortChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener) {
        super(serviceListener, listener);
    }

    /**
     * With no chain listener the failure is dropped without any other report.
     */
    final protected void onError(DefaultMposError mposError) {
        if (chainListener != null) {
            chainListener.onFailure(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        return new Class[] { MiuraResponseAbort.class };
    }

    final public void start() {
        FramedCommand frames = new TransactionAbortRequest().toFrames();

        listener.sendData(frames.serialize());
    }

    final public void handleResponse(MiuraResponse response) {
        // Responses of other types are ignored, so the handler keeps waiting until an abort
        // response arrives.
        if(response instanceof MiuraResponseAbort) {
            if (!isSuccess(response)) {
                failWithAccessoryError();
            } else {
                if (chainListener != null) {
                    chainListener.onSuccess(this);
                }
            }
        }
    }
}
