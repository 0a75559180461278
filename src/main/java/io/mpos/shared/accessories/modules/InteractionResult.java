package io.mpos.shared.accessories.modules;

/**
 * Lists the possible results of an interaction that were made on a connected
 * interface. These are meant to describe the interaction between two
 * participating accessories.
 * 
 */
public enum InteractionResult {
	/**
	 * UNKNOWN comes first and is the value to use when an interaction result could not be read.
	 */
	UNKNOWN,
	
	/**
	 * Interaction could be completed; Signature was provided or aborted.
	 */
	YES,
	
	/**
	 * No PIN could be set, because the cardholder didn't want to provide a PIN
	 * code.
	 */
	NO,
	
	/**
	 * The cardholder chose to abort the operation with a cancel button.
	 */
	CANCEL
}
