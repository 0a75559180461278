/*
 * Reads device identity by resetting the accessory. start sends a ResetDeviceCommand built with
 * false, and handleResponse turns a successful MiuraResponseReset into a map passed to
 * resultListener.mapReceived. Errors reach resultListener.mapFailed through onError. Null is given
 * to the superclass as chain listener, so results are delivered only to resultListener.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ResetResultListener;
import io.mpos.accessories.miura.messages.apdu.ResetDeviceCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReset;
import io.mpos.shared.errors.DefaultMposError;

import java.util.HashMap;

public final class ResetChainHandler extends AbstractChainHandler {
    /**
     * May be null; both callbacks check it before use.
     */
    private ResetResultListener resultListener;

    public ResetChainHandler(final MiuraPaymentAccessory paymentAccessory, final ResetResultListener listener) {
        super(paymentAccessory, null);
        this.resultListener = listener;
    }

    @Override
    protected final void onError(final DefaultMposError reason) {
        if (this.resultListener != null) {
            this.resultListener.mapFailed(this, reason);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[]{MiuraResponseReset.class};
    }

    @Override
    public final void start() {
        final ResetDeviceCommand command = new ResetDeviceCommand(false);
        this.listener.sendData(command.toFrames().serialize());
    }

    @Override
    public final void handleResponse(final MiuraResponse response) {
        if (response instanceof MiuraResponseReset) {
            // A failing status word ends the step through failWithAccessoryError, and no map is
            // sent.
            if (!isSuccess(response)) {
                this.failWithAccessoryError();
                return;
            }
            final MiuraResponseReset resetInfo = (MiuraResponseReset) response;
            // An OS type of 0 maps to "PROD"; any other value, for example 1, maps to "TEST".
            final String deviceType = resetInfo.getOsType() == 0 ? "PROD" : "TEST";
            // notify listeners about reset end success
            final HashMap map = new HashMap();
            map.put("serialNumber", resetInfo.getSerialNumber());
            map.put("deviceType", deviceType);
            map.put("osVersion", resetInfo.getOsVersion());
            map.put("mpiVersion", resetInfo.getMpiVersion());

            if (this.resultListener != null) {
                this.resultListener.mapReceived(this, map);
            }
        }
    }
}
