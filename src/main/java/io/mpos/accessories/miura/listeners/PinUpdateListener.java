/*
 * Receives PIN entry events, where digits is -1 when the event carries no digit count.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.shared.accessories.events.AccessoryPinEvent;

public interface PinUpdateListener {

	public void pinEventReceived(AccessoryPinEvent event, int digits);

}
