/*
 * Base for the accessory command chains: each subclass sends its command in start, names the
 * response classes it expects in getHandledClasses, and reacts in handleResponse. Incoming
 * messages pass through canHandle and handleMessage, which both convert the raw response by
 * reflection into one of the handled classes before the subclass sees it. Shared state covers the
 * chain state, which abort and requestAbort switch to awaiting a transaction abort, plus a step
 * counter and cancel, fallback and EMV error fields that all start as unknown.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.iso7816.ApduResponse;

import java.lang.reflect.Method;

public abstract class AbstractChainHandler {

    /**
     * The accessory that commands are sent through, despite the name; chainListener is the one
     * that receives success and failure callbacks.
     */
    protected final MiuraPaymentAccessory listener;
    /** The same accessory as listener; handlers send their commands through either name. */
    protected final MiuraPaymentAccessory accessory;
    protected final ChainHandlerListener chainListener;
    protected ChainState state;
    protected int step;

    protected AbstractCardProcessingModule.CancelReason cancelReason;
    protected AbstractCardProcessingModule.FallbackStatus fallbackStatus;
    protected AbstractCardProcessingModule.EmvErrorType emvErrorType;

    protected abstract void onError(DefaultMposError mposError);

    public abstract Class[] getHandledClasses();

    public abstract void start();

    public abstract void handleResponse(MiuraResponse response);

    protected AbstractChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener) {
        this.listener = serviceListener;
        this.accessory = serviceListener;
        this.chainListener = listener;
        this.state = ChainState.NORMAL;
        this.step = ChainConstants.FIRST_STEP;

        this.cancelReason = AbstractCardProcessingModule.CancelReason.UNKNOWN;
        this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.UNKNOWN;
        this.emvErrorType = AbstractCardProcessingModule.EmvErrorType.UNKNOWN;
    }

    /**
     * A null response counts as failure; otherwise only the normal-processing status word counts
     * as success.
     */
    protected static boolean isSuccess(MiuraResponse parsedResponse) {
        return parsedResponse != null && parsedResponse.getSWCode() == ApduResponse.CODE_NORMAL_PROCESSING;
    }

    // Wraps the response into the first handled response class whose static "wrap" method accepts it.
    private MiuraResponse wrapResponse(MiuraResponse parsedResponse) {
        if (parsedResponse == null) {
            return null;
        } else {
            // An empty handled-class list means nothing is ever wrapped, so canHandle is false for
            // every message.
            if (!(this.getHandledClasses().length > 0)) {
                return null;
            } else {
                Class[] classArr = this.getHandledClasses();
                int length = classArr.length;

                // The loop stops at the first wrap call that completes without throwing and
                // returns its value, even when that value is null; a class with no static wrap
                // method throws and the next class is tried.
                for(int i = 0; i < length; ++i) {
                    Class clazz = classArr[i];

                    try {
                        Method method = clazz.getMethod("wrap", MiuraResponse.class);
                        MiuraResponse response = (MiuraResponse)method.invoke(null, parsedResponse);
                        return response;
                    } catch (Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            new StringBuilder("Internal reflection exception=").append(e.getLocalizedMessage());
                        }
                    }
                }

                return null;
            }
        }
    }

    public final void handleMessage(MiuraResponse response) {
        MiuraResponse miuraResponse = wrapResponse(response);
        // When no class wraps the message, the subclass receives null.
        handleResponse(miuraResponse);
    }

    /**
     * Unlike requestAbort, this reports an accessory error through onError immediately after
     * marking the state.
     */
    public void abort() {
        state = ChainState.AWAITING_TRANSACTION_ABORT;
        failWithAccessoryError();
    }

    public final boolean canHandle(MiuraResponse response) {
        return wrapResponse(response) != null;
    }

    /**
     * Only marks the state; the subclass must then recognise the abort response while in that
     * state.
     */
    public boolean requestAbort() {
        state = ChainState.AWAITING_TRANSACTION_ABORT;
        return true;
    }

    protected final void failWithAccessoryError() {
        onError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
    }
}
