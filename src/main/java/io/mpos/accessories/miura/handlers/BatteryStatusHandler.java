/*
 * Queries the accessory's battery once and passes both the reply and later unsolicited battery
 * changes to a BatteryStatusListener. start sends a BatteryStatusCommand. Its first successful
 * MiuraResponseBatteryStatus becomes batteryStatusReceived, and each successful unsolicited change
 * becomes batteryStatusChanged. Both paths map a status byte to an AccessoryBatteryState with the
 * same table. Errors go to the battery listener's batteryStatusFailed, because the chain listener
 * passed to super is null.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.BatteryStatusListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.BatteryStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseBatteryStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedBatteryStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Queries the battery status once on start and keeps forwarding unsolicited battery changes. It
 * passes no chain handler listener, so it never reports onSuccess or onFailure.
 */
public final class BatteryStatusHandler extends AbstractChainHandler {

	/**
	 * Set only after a successful status reply has been reported. A failed reply leaves it false,
	 * so a later reply can still be reported.
	 */
	private boolean reported = false;
	
	private final BatteryStatusListener batteryStatusListener;
	public BatteryStatusHandler(MiuraPaymentAccessory accessory, BatteryStatusListener batteryStatusListener) {
		super(accessory, null);
		this.batteryStatusListener = batteryStatusListener;
	}

	@Override
	public final Class[] getHandledClasses() {
		return new Class[] {
			MiuraUnsolicitedBatteryStatusChanged.class,
			MiuraResponseBatteryStatus.class
		};
	}

	@Override
	public final void start() {
		final FramedCommand command = new BatteryStatusCommand(false).toFrames();
		listener.sendData(command.serialize());
	}

	@Override
	public final void handleResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedBatteryStatusChanged) {
			final MiuraUnsolicitedBatteryStatusChanged wrapped = (MiuraUnsolicitedBatteryStatusChanged) response;
			// An unsuccessful unsolicited message is dropped without reporting any failure, and
			// the handler keeps listening.
			if (! isSuccess(response)) {
				wrapped.serialize();
				return;
			}
			
			AccessoryBatteryState state = AccessoryBatteryState.UNKNOWN;
			// Maps the byte from getBatteryLevel: 0x01 is CHARGING, 0x02 is FULL, 0x00 is
			// UNPLUGGED and 0xFF is CRITICAL, while 0x42 and any unlisted byte leave UNKNOWN. For
			// example, a level byte of 0x02 with percentage 100 reaches the listener as (100,
			// FULL).
			switch(wrapped.getBatteryLevel()) {
				case (byte) 0x01:
					state = AccessoryBatteryState.CHARGING;
					break;
				case (byte) 0x02:
					state = AccessoryBatteryState.FULL;
					break;
				case (byte) 0x00:
					state = AccessoryBatteryState.UNPLUGGED;
					break;
				case (byte) 0xFF:
					state = AccessoryBatteryState.CRITICAL;
					break;
				case (byte) 0x42:
					state = AccessoryBatteryState.UNKNOWN;
					break;
			}
			final StringBuilder sb = new StringBuilder();
			sb.append("got of a level of ").append(wrapped.getBatteryPercentage()).append(" and state ").append(state);
			if (batteryStatusListener != null) {
				// The percentage comes from getBatteryPercentage, not from the level byte that
				// chose the state.
				batteryStatusListener.batteryStatusChanged(wrapped.getBatteryPercentage(), state);
			}
		} else {
			// only the first status response is reported
			if (reported) return;
			if (response instanceof MiuraResponseBatteryStatus) {
				final MiuraResponseBatteryStatus wrapped = (MiuraResponseBatteryStatus) response;
				// An unsuccessful first reply fails the handler through failWithAccessoryError and
				// does not set reported.
				if (! isSuccess(response)) {
					wrapped.serialize();
					failWithAccessoryError();
					return;
				}
				
				AccessoryBatteryState state = AccessoryBatteryState.UNKNOWN;
				// Uses the same byte mapping as the unsolicited path, but reads the byte from
				// getBatteryStatus.
				switch(wrapped.getBatteryStatus()) {
					case (byte) 0x01:
						state = AccessoryBatteryState.CHARGING;
						break;
					case (byte) 0x02:
						state = AccessoryBatteryState.FULL;
						break;
					case (byte) 0x00:
						state = AccessoryBatteryState.UNPLUGGED;
						break;
					case (byte) 0xFF:
						state = AccessoryBatteryState.CRITICAL;
						break;
					case (byte) 0x42:
						state = AccessoryBatteryState.UNKNOWN;
						break;
				}
				this.reported = true;
				if (batteryStatusListener != null) {
					// Here getBatteryLevel fills the percentage argument.
					batteryStatusListener.batteryStatusReceived(wrapped.getBatteryLevel(), state);
				}
			}
		}
	}

	@Override
	public final void onError(DefaultMposError error) {
		// When batteryStatusListener is null the error is dropped.
		if (batteryStatusListener != null) {
			batteryStatusListener.batteryStatusFailed(this, error);
		}
	}

	@Override
	public final void abort() {
		
	}

	@Override
	public final boolean requestAbort() {
		return false;
	}
	
}
