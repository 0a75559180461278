package io.mpos.accessories.miura.chain.listener;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

/**
 * Receives the result of a one-off battery query: the level and state, or the error.
 */
public interface BatteryListener {

    /**
     * chainHandler is the handler that ran the query.
     */
    void onBatteryStatus(AbstractChainHandler chainHandler, int batteryLevel, AccessoryBatteryState batteryState);

    void onBatteryError(AbstractChainHandler chainHandler, MposError error);
}
