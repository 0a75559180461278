package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.AccessoryState;

/**
 * Receives each accessory state decoded from an unsolicited device status message.
 */
public interface AccessoryStatusListener {

	/**
	 * Only the decoded state is passed, not the message.
	 */
	public void accessoryStateChanged(AccessoryState state);

}
