/*
 * Receives key events from the accessory keypad, with the chain handler that mapped them as the
 * source.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.chain.AbstractChainHandler;

public interface KeyEventListener {
	
	public void keyEventReceived(AbstractChainHandler listener, AccessoryKeyEvent event);

}
