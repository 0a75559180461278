package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

/**
 * Told when a chain handler has succeeded (finished, or for listening handlers, started) or has
 * failed.
 */
public interface ChainHandlerListener {
	
	public void onSuccess(AbstractChainHandler chainHandler);
	public void onFailure(AbstractChainHandler chainHandler, MposError error);

}
