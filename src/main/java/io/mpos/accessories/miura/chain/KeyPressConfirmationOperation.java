/*
 * Waits for a confirm or cancel key on the accessory and reports the choice to an
 * InteractionListener. Nothing is sent at start; the operation only reacts to unsolicited key
 * press messages. It maps 0x0D to YES and 0x1B to CANCEL and ignores every other key.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.InteractionListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.errors.DefaultMposError;

/**
 *
 * Awaiting a key press.
 *
 * Start command: -
 * Valid responses: MiuraUnsolicitedKeyPressed
 *
 */
public final class KeyPressConfirmationOperation extends AbstractChainHandler {

    /**
     * May be null; then completions and failures are dropped.
     */
    private InteractionListener interactionListener;

    public KeyPressConfirmationOperation(MiuraPaymentAccessory paymentAccessory, InteractionListener interactionListener) {
        super(paymentAccessory, null);
        this.interactionListener = interactionListener;
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        if (interactionListener != null) {
            interactionListener.interactionFailed(this, defaultMposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraUnsolicitedKeyPressed.class
        };
    }

    /**
     * Empty: there is no command to send, the operation only listens for key press messages.
     */
    @Override
    public final void start() {

    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraUnsolicitedKeyPressed) {

            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            MiuraUnsolicitedKeyPressed keyPressed = (MiuraUnsolicitedKeyPressed) m;
            InteractionResult result = InteractionResult.UNKNOWN;

            // 0x0D and 0x1B equal the 13 and 27 that the card detection operation treats as enter
            // and escape.
            switch (keyPressed.getKeyCode()) {
                case (byte) 0x0D:
                    result = InteractionResult.YES;
                    break;
                case (byte) 0x1B:
                    result = InteractionResult.CANCEL;
                    break;
                default: // ignore all other key presses
            }

            // Any other key returns here without a callback, so the listener only ever hears YES
            // or CANCEL.
            if (result == InteractionResult.UNKNOWN) {
                // ignore;
                return;
            }

            if (interactionListener != null) {
                interactionListener.interactionCompleted(this, result);
            }

        }
    }

}
