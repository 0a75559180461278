package io.mpos.errors;

import io.mpos.shared.errors.DefaultMposError;

/* Wraps an MposError in a runtime exception so that it can be passed up the stack.
 */
@SuppressWarnings("UnusedDeclaration")
public class MposRuntimeException extends RuntimeException {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 4762667311442899739L;


	private final MposError mError;

	public MposRuntimeException(ErrorType errorType) {
		super();

		mError = new DefaultMposError(errorType);
	}


	public MposRuntimeException(ErrorType errorType, String info) {
		super();

		mError = new DefaultMposError(errorType, info);
	}


	public MposRuntimeException(MposError error) {
		super();

		mError = error;
	}


	public MposError getError() {
		return mError;
	}


	/**
	 * The message comes from the wrapped error's info, because super() is called without one. A
	 * null error passed to the MposError constructor makes this throw NullPointerException.
	 */
	@Override
	public String getMessage() {
		return mError.getInfo();
	}
}
