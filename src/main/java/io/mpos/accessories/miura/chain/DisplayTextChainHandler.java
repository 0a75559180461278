/*
 * Shows the given text lines on the accessory display. start builds a display text command from
 * the lines, marks it as UTF-8 when the accessory supports that, and sends it. handleResponse
 * reports success on a normal display text response and an accessory error otherwise.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.DisplayTextCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseDisplayText;
import io.mpos.accessories.miura.prompts.PromptCodes;
import io.mpos.shared.errors.DefaultMposError;

public final class DisplayTextChainHandler extends AbstractChainHandler {

    private String[] lines;

    public DisplayTextChainHandler(MiuraPaymentAccessory serviceListener, String[] lines, ChainHandlerListener listener) {
        super(serviceListener, listener);
        this.lines = lines;
    }

    final protected void onError(DefaultMposError mposError) {
        if (chainListener != null) {
            chainListener.onFailure(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        return new Class[] { MiuraResponseDisplayText.class };
    }

    final public void start() {
        // prepareUtf8Lines is applied only for UTF-8 accessories; its return value, if any, is not
        // used, so the command is built from the same array.
        if (listener.supportsUTF8()) {
            PromptCodes.prepareUtf8Lines(lines);
        }

        DisplayTextCommand command = new DisplayTextCommand(lines, false);
        // The UTF-8 flag comes from the same check as above, so the command encoding matches how
        // the lines were prepared.
        command.setUtf8(listener.supportsUTF8());

        FramedCommand frames = command.toFrames();

        listener.sendData(frames.serialize(), true);
    }

    final public void handleResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseDisplayText) {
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
