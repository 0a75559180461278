/*
 * Sets the accessory clock as one chain step. start sends a SetDateTimeCommand carrying the
 * current Date, and a successful MiuraResponseSystemClock reply reports onSuccess to
 * chainListener, while a failing one ends the step through failWithAccessoryError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.SetDateTimeCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseSystemClock;
import io.mpos.shared.errors.DefaultMposError;

import java.util.Date;

public final class SystemClockChainHandler extends AbstractChainHandler {
    public SystemClockChainHandler(final MiuraPaymentAccessory paymentAccessory, final ChainHandlerListener listener) {
        super(paymentAccessory, listener);
    }

    @Override
    protected final void onError(final DefaultMposError reason) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, reason);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[]{MiuraResponseSystemClock.class};
    }

    @Override
    public final void start() {
        // The time is captured when start runs, not when the handler is built.
        final SetDateTimeCommand command = new SetDateTimeCommand(new Date());
        this.listener.sendData(command.toFrames().serialize());
    }

    @Override
    public final void handleResponse(final MiuraResponse response) {
        if (response instanceof MiuraResponseSystemClock) {
            if (!isSuccess(response)) {
                this.failWithAccessoryError();
                return;
            }
            // Success is reported only for a clock reply; other response types pass through
            // without effect.
            if (this.chainListener != null) {
                this.chainListener.onSuccess(this);
            }
        }
    }
}
