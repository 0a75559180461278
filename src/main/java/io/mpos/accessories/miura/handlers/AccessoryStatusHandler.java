/*
 * Listens for unsolicited device status messages and passes each one on to the accessory status
 * listener. The handler never sends a command, so start reports success to the chain listener at
 * once, and abort has no work to do. requestAbort always returns false, and failures reach the
 * chain listener's onFailure.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.AccessoryStatusListener;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Forwards unsolicited device status changes. It sends no command, so start reports onSuccess
 * at once.
 */
public final class AccessoryStatusHandler extends AbstractChainHandler {

	/**
	 * May be null, in which case handleResponse drops the state change without notice.
	 */
	private final AccessoryStatusListener accessoryStatusListener;
	public AccessoryStatusHandler(MiuraPaymentAccessory accessory, ChainHandlerListener chainHandlerListener, AccessoryStatusListener accessoryStatusListener) {
		super(accessory, chainHandlerListener);
		this.accessoryStatusListener = accessoryStatusListener;
	}

	@Override
	public final Class[] getHandledClasses() {
		return new Class[] {
			MiuraUnsolicitedDeviceStatusChanged.class
		};
	}

	@Override
	public final void start() {
		// chainListener is null when the handler was built without one, and start then does
		// nothing.
		if (chainListener != null) {
			chainListener.onSuccess(this);
		}
	}

	@Override
	public final void handleResponse(MiuraResponse response) {
		// Other response types are ignored. Each device status message is reported as
		// AccessoryState.UNKNOWN, whatever its status code, text or PIN fields hold.
		if (response instanceof MiuraUnsolicitedDeviceStatusChanged) {
			response.serialize();
			final MiuraUnsolicitedDeviceStatusChanged wrapped = (MiuraUnsolicitedDeviceStatusChanged) response;
			final StringBuilder sb = new StringBuilder();
			sb.append("statusCode=").append(wrapped.getStatusCode()).append(", statusText=").append(wrapped.getStatusText()).append(", pinEntryStatus=").append(wrapped.getPinEntryStatus()).append(", pinDigits=").append(wrapped.getPinDigits());
			final AccessoryState state = AccessoryState.UNKNOWN;
			if (accessoryStatusListener != null) {
				accessoryStatusListener.accessoryStateChanged(state);
			}
		}
	}

	@Override
	protected final void onError(DefaultMposError error) {
		if (chainListener != null) {
			chainListener.onFailure(this, error);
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
