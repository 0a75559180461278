/*
 * Receives battery information: the one-off reply to a status query through batteryStatusReceived,
 * later unsolicited changes through batteryStatusChanged, and failures together with their
 * handler.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.shared.errors.DefaultMposError;

public interface BatteryStatusListener {

	public void batteryStatusReceived(int percentage, AccessoryBatteryState state);
	public void batteryStatusFailed(AbstractChainHandler chainHandler, DefaultMposError error);
	public void batteryStatusChanged(int percentage, AccessoryBatteryState state);

}
