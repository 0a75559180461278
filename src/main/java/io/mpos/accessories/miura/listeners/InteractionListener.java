/*
 * Receives the result of a completed interaction on the accessory, or the error that ended it,
 * together with the reporting chain handler.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;

public interface InteractionListener {

	public void interactionFailed(AbstractChainHandler chainHandler, MposError error);
	public void interactionCompleted(AbstractChainHandler chainHandler, InteractionResult result);

}
