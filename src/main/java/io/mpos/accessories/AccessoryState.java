/*
 * Lists what an accessory is doing: idle, authenticating, updating, busy or UNKNOWN.
 */
package io.mpos.accessories;

public enum AccessoryState {
	
	UNKNOWN,
	
	IDLE,
	
	AUTHENTICATING,
	
	UPDATING,
	
	BUSY;
}
