/*
 * Enumerates connection lifecycle states; copyStates hands out a fresh array of all of them in
 * declaration order.
 */
package io.mpos.comlinks.tcp.connection;

public enum ConnectionState {
	IDLE,
	CONNECTING,
	CONNECTED,
	CONNECTED_BUSY,
	CONNECTED_UNAVAILABLE,
	DISCONNECTING,
	DISCONNECTED;


	public static ConnectionState[] copyStates() {
		return values().clone();
	}
}
