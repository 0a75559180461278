/*
 * Enumerates the error kinds used across the SDK, binding each at construction to one ErrorSource
 * and one string key that stay fixed for the constant's life. Constants are grouped by source, and
 * getErrorSource lets code branch on where an error came from without matching individual types,
 * while getKey gives a stable text identifier.
 */
package io.mpos.errors;

public enum ErrorType {
	// UNKNOWN
	UNKNOWN(ErrorSource.UNKNOWN, "Unknown"),

    /**
     * Both parameter constants report ErrorSource.PARAMETER, so a missing and an invalid argument
     * fall into one group.
     */
    PARAMETER_MISSING(ErrorSource.PARAMETER, "ParameterMissing"),
    PARAMETER_INVALID(ErrorSource.PARAMETER, "ParameterInvalid"),

    // ------------ Accessory errors --------------
    ACCESSORY_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryNotFound"),
    ACCESSORY_NOT_CONNECTED(ErrorSource.ACCESSORY, "AccessoryNotConnected"),
    ACCESSORY_ALREADY_CONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyConnected"),
    ACCESSORY_ALREADY_DISCONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyDisconnected"),
    ACCESSORY_BUSY(ErrorSource.ACCESSORY, "AccessoryBusy"),
    ACCESSORY_NOT_WHITELISTED(ErrorSource.ACCESSORY, "AccessoryNotWhitelisted"),
    ACCESSORY_DEACTIVATED(ErrorSource.ACCESSORY, "AccessoryDeactivated"),
    ACCESSORY_REQUIRES_UPDATE(ErrorSource.ACCESSORY, "AccessoryRequiresUpdate"),
    ACCESSORY_BATTERY_LOW(ErrorSource.ACCESSORY, "AccessoryBatteryLow"),
    ACCESSORY_TAMPERED(ErrorSource.ACCESSORY, "AccessoryTampered"),
    ACCESSORY_ERROR(ErrorSource.ACCESSORY, "AccessoryError"),
	/**
	 * Component-level errors, the printer ones included, still report ErrorSource.ACCESSORY rather
	 * than a source of their own.
	 */
	ACCESSORY_COMPONENT_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryComponentNotFound"),
	ACCESSORY_COMPONENT_PRINTER_BUSY(ErrorSource.ACCESSORY, "AccessoryComponentPrinterBusy"),
	ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT(ErrorSource.ACCESSORY, "AccessoryComponentPrinterPaperLowOrOut"),
	ACCESSORY_COMPONENT_PRINTER_COVER_OPEN(ErrorSource.ACCESSORY, "AccessoryComponentPrinterCoverOpen"),

    // ------------ Transaction errors --------------
    TRANSACTION_SESSION_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionSessionNotFound"),
    TRANSACTION_REFERENCE_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionReferenceNotFound"),
    TRANSACTION_INVALID(ErrorSource.TRANSACTION, "TransactionInvalid"),
    TRANSACTION_BUSY(ErrorSource.TRANSACTION, "TransactionBusy"),
    TRANSACTION_NO_LONGER_ABORTABLE(ErrorSource.TRANSACTION, "TransactionNoLongerAbortable"),
    TRANSACTION_DECLINED(ErrorSource.TRANSACTION, "TransactionDeclined"),
    TRANSACTION_ABORTED(ErrorSource.TRANSACTION, "TransactionAborted"),
    TRANSACTION_ERROR(ErrorSource.TRANSACTION, "TransactionError"),
	TRANSACTION_ACTION_ERROR(ErrorSource.TRANSACTION, "TransactionActionError"),

    // ------------ Server errors --------------
    SERVER_TIMEOUT(ErrorSource.SERVER, "ServerTimeout"),
    SERVER_UNAVAILABLE(ErrorSource.SERVER, "ServerUnavailable"),
    SERVER_AUTHENTICATION_FAILED(ErrorSource.SERVER, "ServerAuthenticationFailed"),
	SERVER_PINNING_WITH_REMOTE_FAILED(ErrorSource.SERVER, "ServerPinningWithRemoteFailed"),
    SERVER_INVALID_RESPONSE(ErrorSource.SERVER, "ServerInvalidResponse"),
    SERVER_ERROR(ErrorSource.SERVER, "ServerError"),
	SERVER_UNKNOWN_USERNAME(ErrorSource.SERVER, "ServerUnknownUsername"),
	SERVER_OFFLINE_BATCH_MALFORMED(ErrorSource.SERVER, "ServerOfflineBatchMalformed"),

    // ------------ SDK errors --------------
    SDK_RESOURCES_NOT_FOUND(ErrorSource.SDK, "SDKResourcesNotFound"),
    SDK_RESOURCES_MODIFIED(ErrorSource.SDK, "SDKResourcesModified"),
    SDK_CONFIGURATION_MISSING(ErrorSource.SDK, "SDKConfigurationMissing"),
	SDK_FEATURE_NOT_ENABLED(ErrorSource.SDK, "SDKFeatureNotEnabled"),

    // ------------ Internal errors --------------
    INTERNAL_INCONSISTENCY(ErrorSource.INTERNAL, "InternalInconsistency");


	/**
	 * Set once in the constructor; ErrorSource.UNKNOWN is used only by the UNKNOWN constant, and
	 * ErrorSource.INTERNAL only by INTERNAL_INCONSISTENCY.
	 */
	private final ErrorSource mErrorSource;
	/**
	 * Upper camel case text written out for each constant rather than derived from name():
	 * SDK_RESOURCES_NOT_FOUND keeps "SDKResourcesNotFound", where a plain word-by-word conversion
	 * would give "SdkResourcesNotFound".
	 */
	private final String mKey;


	/**
	 * Enum constructors are implicitly private, so the set of types and their sources cannot grow
	 * at run time.
	 */
	ErrorType(ErrorSource errorSource, String key) {
		mErrorSource = errorSource;
		mKey = key;
	}


	/**
	 * Returns the same value on every call for a given constant, since the field is final.
	 */
	public ErrorSource getErrorSource() {
		return mErrorSource;
	}


	public String getKey() {
		return mKey;
	}
}
