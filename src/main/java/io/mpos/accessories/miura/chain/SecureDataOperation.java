/*
 * Reads a sequence of secure card data items, one prompt per item, and reports the result to a
 * CardDataListener. The steps run as a small state machine in state2. start clears the display,
 * each successful reply requests the next parameter in array order, and after the last one the
 * display is reset. A secure data response goes to the success callback in any state. Two specific
 * failure status words end the operation with a failure or an abort.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.CardDataListener;
import io.mpos.accessories.miura.messages.apdu.CardFieldRequest;
import io.mpos.accessories.miura.messages.apdu.DisplayPromptCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseEmpty;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetSecureData;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.iso7816.ApduResponse;

/**
 *
 * Implements a generic card data inquiry command for reading out secure data items one after another.
 *
 */
public final class SecureDataOperation extends AbstractChainHandler {

    /**
     * Item requested most recently; null until the reply to the clear-display command arrives.
     */
    private CardFieldRequest currentParameter;
    /**
     * Position of currentParameter in parameters; advanced only in the REQUESTING_DATA step.
     */
    private int index;

    private final CardFieldRequest[] parameters;
    private final CardDataListener cardDataListener;
    /**
     * Current step; IDLE until start, and replies arriving while IDLE or RESETTING_DISPLAY match
     * no case and are ignored.
     */
    private int state2 = SecureDataState.IDLE;

    public SecureDataOperation(MiuraPaymentAccessory paymentAccessory, CardFieldRequest[] parameters, CardDataListener listener) {
        super(paymentAccessory, null);
        this.parameters = parameters;
        // Rejects an empty array so parameters[0] exists when the first item is requested; a null
        // array instead throws NullPointerException on length.
        if (parameters.length == 0) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, "Miura get secure data parameters are empty.");
        }

        this.cardDataListener = listener;
    }

    private void sendCommand(DisplayPromptCommand command) {
        io.mpos.accessories.miura.messages.FramedCommand frames = command.toFrames();
        accessory.sendData(frames.serialize());
    }

    /**
     * currentParameter must be set first; the state changes before sending, so the reply is
     * handled as a data step.
     */
    private void requestNextParameter() {
        state2 = SecureDataState.REQUESTING_DATA;
        sendCommand(DisplayPromptCommand.withPrompt(false, currentParameter));
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        // cardDataListener is never null-checked, so a null listener fails on the first callback.
        cardDataListener.failure(defaultMposError);
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraResponseGetSecureData.class,
                MiuraResponseEmpty.class
        };
    }

    @Override
    public final void start() {
        state2 = SecureDataState.CLEARING_DISPLAY;
        sendCommand(DisplayPromptCommand.clearDisplay());
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetSecureData) {

            MiuraResponseGetSecureData response = (MiuraResponseGetSecureData) m;
            cardDataListener.success(response.getSredData(), response.getKsn(), response.getMaskedPan());
            return;
        }
        // status word code 16 means the command succeeded
        else if (!(m.getSWCode() == ApduResponse.CODE_NORMAL_PROCESSING)
                && (currentParameter == null || !currentParameter.isOptional())) {

            if (m.getSw1() == (byte) 0x9F && m.getSw2() == 0x14) {
                DefaultMposError error = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY);
                cardDataListener.failure(error);
                return;
            }
            else if (m.getSw1() == (byte) 0x9F && m.getSw2() == 0x41) {
                cardDataListener.aborted();
                // input cancelled
                return;
            }
        }
        else {

            // With two parameters, the clear reply requests parameters[0]. Its reply moves index
            // to 1 and requests parameters[1]. The next reply moves index to 2, equal to the
            // length, so the display is reset.
            switch (state2) {
                case SecureDataState.CLEARING_DISPLAY:
                    currentParameter = parameters[index];
                    requestNextParameter();
                    break;
                case SecureDataState.REQUESTING_DATA:
                    index++;
                    if (index < parameters.length) {
                        currentParameter = parameters[index];
                        requestNextParameter();
                    }
                    else {
                        state2 = SecureDataState.RESETTING_DISPLAY;
                        sendCommand(DisplayPromptCommand.resetDisplay());
                    }
                    break;
            }

        }
    }

}
