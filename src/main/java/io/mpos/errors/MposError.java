package io.mpos.errors;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation's fields, including any held Exception, must be
 * serializable as well, or serialization fails at runtime.
 */
public interface MposError extends Serializable {

	/**
	 * Provides a short info about the error.
	 * 
	 * @return Short info.
	 */
	String getInfo();

	/**
	 * Provides an error type of the error. Calling getErrorType().getErrorSource() tells where the error comes from.
	 *
	 * @return Error type.
	 */
	ErrorType getErrorType();

	/**
	 * Check if error is SDK error.
	 *
	 * @return True if error is SDK error.
	 */
	boolean isSdkError();

	/**
	 * Provides the exception which triggered this error, if any.
	 *
	 * @return Exception which triggered this error, null if error has not been created from Exception.
	 */
	Exception getException();

	/**
	 * Returns the error source identifier.
	 *
	 * @return ErrorSource.
	 */
	ErrorSource getErrorSource();

	/**
	 * Returns an error message, which is only for developer to present.
	 *
	 * @return Error message.
	 */
	String getDeveloperInfo();
}
