/*
 * Single callback that receives an untyped result when an operation finishes.
 */
package io.mpos.shared.communicationmodules;

public interface FinishListener {
	void onFinished(Object object);
}
