package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

/**
 * Reports the text entered in a number entry, its completion, or its failure.
 */
public interface NumberEntryListener {

	public void messageCompleted(AbstractChainHandler chainHandler);
	public void messageFailed(AbstractChainHandler chainHandler, MposError error);
	public void messageReceived(AbstractChainHandler chainHandler, String entered);
	
}
