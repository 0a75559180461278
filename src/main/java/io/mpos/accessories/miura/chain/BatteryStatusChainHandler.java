/*
 * Asks the accessory for its battery state and level and maps the reply to an
 * AccessoryBatteryState. start sends a battery status command, and handleResponse acts only on
 * battery status responses. A non-success status word reports an accessory error; otherwise the
 * level and the mapped state go to batteryListener.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.listener.BatteryListener;
import io.mpos.accessories.miura.messages.apdu.BatteryStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseBatteryStatus;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Reports battery state through a BatteryListener rather than a ChainHandlerListener, so onError
 * and results go to batteryListener.
 */
public final class BatteryStatusChainHandler extends AbstractChainHandler {

    private BatteryListener batteryListener;

    public BatteryStatusChainHandler(MiuraPaymentAccessory serviceListener, BatteryListener listener) {
        // No chain listener is registered, so chainListener stays null for this handler and every
        // result goes to batteryListener.
        super(serviceListener, null);
        batteryListener = listener;
    }

    final protected void onError(DefaultMposError mposError) {
        if (batteryListener != null) {
            batteryListener.onBatteryError(this, mposError);
        }
    }

    final public Class[] getHandledClasses() {
        return new Class[] { MiuraResponseBatteryStatus.class };
    }

    final public void start() {
        BatteryStatusCommand command = new BatteryStatusCommand(false);
        listener.sendData(command.toFrames().serialize());
    }

    final public void handleResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseBatteryStatus) {
            if (!isSuccess(response)) {
                failWithAccessoryError();
            } else {
                MiuraResponseBatteryStatus responseBatteryStatus = (MiuraResponseBatteryStatus) response;

                AccessoryBatteryState batteryState = AccessoryBatteryState.UNKNOWN;
                // Status codes not listed keep the initial UNKNOWN; for example a status of 1 maps
                // to CHARGING while a status of 3 stays UNKNOWN.
                switch (responseBatteryStatus.getBatteryStatus()) {
                    case 0:
                        batteryState = AccessoryBatteryState.UNPLUGGED;
                        break;
                    case 1:
                        batteryState = AccessoryBatteryState.CHARGING;
                        break;
                    case 2:
                        batteryState = AccessoryBatteryState.FULL;
                        break;
                    case 66:
                        batteryState = AccessoryBatteryState.UNKNOWN;
                        break;
                    case -1: //255 unsigned
                        batteryState = AccessoryBatteryState.CRITICAL;
                        break;
                }

                // The level is passed on as reported, with no range check.
                int batteryLevel = responseBatteryStatus.getBatteryLevel();

                if (batteryListener != null) {
                    batteryListener.onBatteryStatus(this, batteryLevel, batteryState);
                }
            }
        }
    }
}
