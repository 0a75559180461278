package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

/**
 * Module responsible for management of status updates and change notification of
 * runtime information, such as connection, card status, battery readings,
 * cardholder input, and other listeners.
 * 
 */
public abstract class AbstractStatusModule extends AbstractModule {
	/**
	 * Status listeners attached through this module all refer to the accessory given here.
	 */
	public AbstractStatusModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Attach a listener to this module for receiving status updates.
	 * 
	 * @param listener
	 *            Listener to be attached.
	 */
	public abstract void attachToAccessoryStatusUpdates(
			final AccessoryStatusUpdateListener listener);

	/**
	 * Attaches a listener to the push updates of accessories supporting this.
	 * 
	 * @param listener
	 *            Listener to attach.
	 */
	public abstract void attachToBatteryStatusUpdates(
			final AccessoryBatteryStatusUpdateListener listener);

	/**
	 * Attaches a listener to the push updates of accessories supporting
	 * detection of card insertions in later stages of the workflow.
	 * 
	 * @param listener
	 *            Listener to attach.
	 */
	public abstract void attachToCardStatusUpdates(
			final AccessoryCardStatusUpdateListener listener);

	/**
	 * Attaches a listener to the push updates of accessories supporting
	 * detection of keys being pressed on an accessory, regardless of PIN
	 * activation state.
	 * 
	 * @param listener
	 *            Listener to attach.
	 */
	public abstract void attachToKeyPressedUpdates(
			final AccessoryKeyUpdateListener listener);

	/**
	 * Attaches a listener to the push updates of accessories supporting this.
	 * 
	 * @param listener
	 *            Listener to attach.
	 */
	public abstract void attachToPinUpdates(
			final AccessoryPinUpdateListener listener);
}
