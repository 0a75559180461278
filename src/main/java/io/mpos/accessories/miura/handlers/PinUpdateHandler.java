package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.PinUpdateListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Turns unsolicited device status messages into PIN events. It sends nothing, so start reports
 * onSuccess at once.
 */
public final class PinUpdateHandler extends AbstractChainHandler {

	private final PinUpdateListener pinUpdateListener;
	public PinUpdateHandler(MiuraPaymentAccessory accessory, ChainHandlerListener chainHandlerListener, PinUpdateListener pinUpdateListener) {
		super(accessory, chainHandlerListener);
		this.pinUpdateListener = pinUpdateListener;
	}

	@Override
	public final Class[] getHandledClasses() {
		return new Class[] {
			MiuraUnsolicitedDeviceStatusChanged.class
		};
	}

	@Override
	public final void start() {
		if (chainListener != null) {
			chainListener.onSuccess(this);
		}
	}

	@Override
	public final void handleResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedDeviceStatusChanged) {
			response.serialize();
			final MiuraUnsolicitedDeviceStatusChanged wrapped = (MiuraUnsolicitedDeviceStatusChanged) response;
			final StringBuilder sb = new StringBuilder();
			sb.append("statusCode=").append(wrapped.getStatusCode()).append(", statusText=").append(wrapped.getStatusText()).append(", pinEntryStatus=").append(wrapped.getPinEntryStatus()).append(", pinDigits=").append(wrapped.getPinDigits());
			// Messages whose getStatusCode() is any value other than 2 are ignored.
			if (wrapped.getStatusCode() != 2) {
				return;
			}
			
			// Stays UNKNOWN when getPinDigits() is 0xFF and getPinEntryStatus() matches none of
			// the listed codes.
			AccessoryPinEvent event = AccessoryPinEvent.UNKNOWN;
			// -1 marks the absence of a digit count, and it stays -1 for events based only on
			// status.
			byte digits = -1;
			// Any getPinDigits() value other than 0xFF is passed on as the digit count, widened
			// to int; for example, 4 is reported as 4 digits.
			if (wrapped.getPinDigits() != (byte) 0xFF) {
				event = AccessoryPinEvent.DIGITS_CHANGED;
				digits = wrapped.getPinDigits();
			} else {
				// no digit count given: map the PIN entry status instead
				if (wrapped.getPinEntryStatus() == 0x01) {
					event = AccessoryPinEvent.LAST_TRY;
				} else if (wrapped.getPinEntryStatus() == 0x05) {
					event = AccessoryPinEvent.ENTRY_COMPLETED;
				} else if (wrapped.getPinEntryStatus() == 0x04) {
					event = AccessoryPinEvent.ENTRY_ERROR;
				} else if (wrapped.getPinEntryStatus() == 0x03) {
					event = AccessoryPinEvent.INCORRECT;
				} else if (wrapped.getPinEntryStatus() == 0x02) {
					event = AccessoryPinEvent.OK;
				}
			}

			if (pinUpdateListener != null) {
				pinUpdateListener.pinEventReceived(event, digits);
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
