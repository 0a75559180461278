/*
 * Callback pair reporting an operation's outcome: an untyped result or an MposError.
 */
package io.mpos.shared.communicationmodules;

import io.mpos.errors.MposError;

public interface SuccessFailureListener {
	void onSuccess(Object obj);
	void onFailure(MposError error);
}
