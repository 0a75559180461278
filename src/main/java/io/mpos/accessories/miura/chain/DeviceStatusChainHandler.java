/*
 * Runs one step of a handler chain. start sends a ResetDeviceCommand built with true, and
 * handleResponse then waits for a MiuraUnsolicitedDeviceStatusChanged message, whose status word
 * and status code decide the outcome. Success and failure are reported to chainListener, which the
 * constructor hands to the superclass. A MiuraResponseReset is among the handled classes, but
 * handleResponse takes no action on it, so only the unsolicited status message moves the step
 * forward.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.ResetDeviceCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReset;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

/**
 * Chain step that sends a set-flag command and waits for an unsolicited device status message; it
 * finishes or fails through chainListener.
 */
public final class DeviceStatusChainHandler extends AbstractChainHandler {
    public DeviceStatusChainHandler(final MiuraPaymentAccessory paymentAccessory, final ChainHandlerListener listener) {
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
        return new Class[]{MiuraResponseReset.class, MiuraUnsolicitedDeviceStatusChanged.class};
    }

    @Override
    public final void start() {
        final ResetDeviceCommand command = new ResetDeviceCommand(true);
        this.listener.sendData(command.toFrames().serialize());
    }

    @Override
    public final void handleResponse(final MiuraResponse response) {
        new StringBuilder("got message: ").append(response);
        if (response instanceof MiuraUnsolicitedDeviceStatusChanged) {
            final MiuraUnsolicitedDeviceStatusChanged deviceStatus = (MiuraUnsolicitedDeviceStatusChanged) response;
            new StringBuilder("message status=").append(ByteHelper.toHexString(response.getSWCode())).append(" status code=").append(deviceStatus.getStatusCode());
            // A failing status word ends the step through failWithAccessoryError before the status
            // code is looked at.
            if (!isSuccess(response)) {
                this.failWithAccessoryError();
                return;
            }
            // only these status codes let the chain continue
            if (deviceStatus.getStatusCode() == 0x0b || deviceStatus.getStatusCode() == 0x0c
                    || deviceStatus.getStatusCode() == 0x0a) {
                if (this.chainListener != null) {
                    this.chainListener.onSuccess(this);
                }
                return;
            }
            // Any status code outside the three listed above also fails the step.
            this.failWithAccessoryError();
        }
    }

    @Override
    public final void abort() {
        // Abort reports onSuccess, not onFailure, so an aborted status wait lets the chain
        // continue.
        if (this.chainListener != null) {
            this.chainListener.onSuccess(this);
        }
    }
}
