package io.mpos.shared.accessories.events;

/**
 * Lists the different PIN status events that the PIN status event listener
 * supplies. Their meaning is specific to the different accessories.
 *
 */
public enum AccessoryPinEvent {
	/**
	 * UNKNOWN stays first, so its ordinal is zero and it works as the default before any event has
	 * been mapped.
	 */
	UNKNOWN,
	DIGITS_CHANGED,
	LAST_TRY,
	OK,
	INCORRECT,
	ENTRY_ERROR,
	ENTRY_COMPLETED
}
