package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

/**
 * Told when a chain handler module has started or has failed.
 */
public interface ChainHandlerListener {
	
	public void moduleStarted(AbstractChainHandler chainHandler);
	public void moduleFailed(AbstractChainHandler chainHandler, MposError error);

}
