/*
 * Queries the card slot state on start and then passes unsolicited card insertions, swipes and
 * removals to a CardStatusListener. start sets awaitingResponse and sends a CardStatusCommand. The
 * first answer, either a MiuraResponseCardStatus or an unsolicited status change, clears the flag
 * and is reported through cardStatusReceived. Once the flag is clear, unsolicited changes go to
 * cardStatusChanged. No chain listener is passed, so errors go to cardStatusFailed.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.CardStatusListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.CardStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseCardStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

public final class CardStatusHandler extends AbstractChainHandler {
	
	/**
	 * True from start until the first card status answer. While it is true, an unsolicited change
	 * is taken as that answer rather than as an event.
	 */
	private boolean awaitingResponse;
	private final CardStatusListener cardStatusListener;
	
	public CardStatusHandler(MiuraPaymentAccessory accessory, CardStatusListener cardStatusListener) {
		super(accessory, null);
		this.cardStatusListener = cardStatusListener;
	}

	@Override
	public final Class[] getHandledClasses() {
		return new Class[] {
			MiuraUnsolicitedCardStatusChanged.class,
			MiuraResponseCardStatus.class
		};
	}

	@Override
	public final void start() {
		this.awaitingResponse = true;
		final FramedCommand command = new CardStatusCommand((byte) 0x1D).toFrames();
		listener.sendData(command.serialize());
	}

	@Override
	public final void handleResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedCardStatusChanged) {
			final MiuraUnsolicitedCardStatusChanged wrapped = (MiuraUnsolicitedCardStatusChanged) response;
			
			// An unsuccessful unsolicited message is still turned into an event and forwarded.
			if (! this.awaitingResponse) {
				if (! isSuccess(response)) {
					wrapped.serialize();
				}
				
				AccessoryCardEvent event = AccessoryCardEvent.UNKNOWN;
				// An ICC insertion wins over a magstripe swipe when both flags are set. With
				// neither flag set, the event is REMOVED.
				if (wrapped.getIccInserted()) {
					event = AccessoryCardEvent.INSERTED;
				} else if (wrapped.getMagstripeDetected()) {
					event = AccessoryCardEvent.SWIPED;
				} else if (! wrapped.getIccInserted()) {
					event = AccessoryCardEvent.REMOVED;
				}
				
				if (cardStatusListener != null) {
					cardStatusListener.cardStatusChanged(event);
				}
			} else {
				// Cleared before the success check, so a failed answer also ends the waiting
				// state.
				this.awaitingResponse = false;
				if (! isSuccess(response)) {
					failWithAccessoryError();
					return;
				}
				
				if (cardStatusListener != null) {
					// The answer is reported as UNKNOWN, and the card flags it carries are not
					// read on this path.
					cardStatusListener.cardStatusReceived(AccessoryCardEvent.UNKNOWN);
				}
			}
		} else if (response instanceof MiuraResponseCardStatus) {
			awaitingResponse = false;
			if (! isSuccess(response)) {
				failWithAccessoryError();
				return;
			}
			
			if (cardStatusListener != null) {
				cardStatusListener.cardStatusReceived(AccessoryCardEvent.UNKNOWN);				
			}
		}
	}

	@Override
	public final void onError(DefaultMposError error) {
		if (cardStatusListener != null) {
			cardStatusListener.cardStatusFailed(this, error);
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
