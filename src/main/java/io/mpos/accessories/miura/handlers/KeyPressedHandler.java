/*
 * Turns on the accessory keyboard and passes key presses to a KeyEventListener. start sends a
 * KeyboardStatusCommand, and the first keyboard status reply decides the chain outcome: onSuccess
 * if it succeeded, or a failure through failWithAccessoryError otherwise. Later status replies are
 * ignored. Each successful MiuraUnsolicitedKeyPressed is mapped to an AccessoryKeyEvent and passed
 * on with this handler as its source.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.KeyEventListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.KeyboardStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseKeyboardStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Enables the keypad on start. The first keyboard status reply reports either onSuccess or a
 * failure, and after that, key presses are forwarded as events.
 */
public final class KeyPressedHandler extends AbstractChainHandler {

	/**
	 * Marks that the first keyboard status reply has been handled. It is never reset, so a handler
	 * instance decides its chain outcome only once.
	 */
	private boolean keyboardReady = false;
	private final KeyEventListener keyEventListener;
	public KeyPressedHandler(MiuraPaymentAccessory accessory, ChainHandlerListener chainHandlerListener, KeyEventListener keyEventListener) {
		super(accessory, chainHandlerListener);
		this.keyEventListener = keyEventListener;
	}

	@Override
	public final Class[] getHandledClasses() {
		return new Class[] {
			MiuraResponseKeyboardStatus.class,
			MiuraUnsolicitedKeyPressed.class
		};
	}

	@Override
	public final void start() {
		final FramedCommand command = new KeyboardStatusCommand(true).toFrames();
		listener.sendData(command.serialize());
	}

	@Override
	public final void handleResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedKeyPressed) {
			final MiuraUnsolicitedKeyPressed wrapped = (MiuraUnsolicitedKeyPressed) response;
			// An unsuccessful key message is dropped without reporting a failure.
			if (! isSuccess(response)) {
				wrapped.serialize();
				return;
			}
			
			AccessoryKeyEvent event = AccessoryKeyEvent.UNKNOWN;
			// 0x0D maps to OK, 0x1B to CANCEL, 0x00 to NUMERIC and 0x82 to BACK, while 0xFF and
			// any other code stay UNKNOWN. For example, code 0x1B gives CANCEL.
			switch(wrapped.getKeyCode()) {
				case (byte) 0xFF:
					event = AccessoryKeyEvent.UNKNOWN;
					break;
				case (byte) 0x0D:
					event = AccessoryKeyEvent.OK;
					break;
				case (byte) 0x1B:
					event = AccessoryKeyEvent.CANCEL;
					break;
				case (byte) 0x0:
					event = AccessoryKeyEvent.NUMERIC;
					break;
				case (byte) 0x82:
					event = AccessoryKeyEvent.BACK;
					break;
				default:
					final StringBuilder sb = new StringBuilder();
					sb.append("Got unknown wrapped.getKey() value: ").append(wrapped.getKeyCode());
					break;
			}
			// pass on to the key event listener in all cases
			if (keyEventListener != null) {
				keyEventListener.keyEventReceived(this, event);
			}
			
			
		} else {
			if (keyboardReady) return;
		
			if (response instanceof MiuraResponseKeyboardStatus) {
				// Set before the success check, so a failed first reply also stops any later
				// status reply from being handled.
				this.keyboardReady = true;
				if (! isSuccess(response)) {
					failWithAccessoryError();
					return;
				}
				
				if (chainListener != null) {
					chainListener.onSuccess(this);
				}
			}
		}
	}

	@Override
	public final void onError(DefaultMposError error) {
		// chainListener may be null, in which case the error is not reported.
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
