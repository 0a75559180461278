/*
 * Receives incoming bytes and connection-state changes pushed by a communication module.
 */
package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;

public interface CommunicationDelegate {
	void onIncomingData(byte[] data);
	void connectionStateChanged(AccessoryConnectionState connectionState);
}
