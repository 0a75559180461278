/*
 * Waits passively for the accessory to report that the card has been taken out. start sends
 * nothing; handleResponse reacts only to unsolicited card status messages. It reports success once
 * the status says no ICC is inserted, and an accessory error when the status word is not normal
 * processing.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.errors.DefaultMposError;

public final class CardStatusChainHandler extends AbstractChainHandler {

    public CardStatusChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener) {
        super(serviceListener, listener);

    }

    protected final void onError(DefaultMposError mposError) {
        if (chainListener != null) {
            chainListener.onFailure(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        // Key press messages are accepted by canHandle so they are routed here, but handleResponse
        // ignores them.
        return new Class[] { MiuraUnsolicitedCardStatusChanged.class, MiuraUnsolicitedKeyPressed.class };
    }

    final public void start() {
    }

    final public void handleResponse(MiuraResponse response) {
        if(response instanceof MiuraUnsolicitedCardStatusChanged) {
            MiuraUnsolicitedCardStatusChanged cardStatus = (MiuraUnsolicitedCardStatusChanged) response;

            if (!isSuccess(response)) {
                failWithAccessoryError();
            } else {
                // A status with the card still inserted produces no callback, so the handler keeps
                // waiting for the next status message.
                if (!cardStatus.getIccInserted() && chainListener != null) {
                    chainListener.onSuccess(this);
                }
            }
        }
    }
}
