/*
 * Names the origins an ErrorType can report through getErrorSource.
 */
package io.mpos.errors;

public enum ErrorSource {
	UNKNOWN,
	PARAMETER,
	TRANSACTION,
	ACCESSORY,
	SERVER,
	SDK,
	INTERNAL,
}
