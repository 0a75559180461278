package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

/**
 * Reports the text entered in a number entry, its cancellation, or its failure.
 */
public interface NumberEntryListener {

	public void onCancelled(AbstractChainHandler chainHandler);
	public void onFailure(AbstractChainHandler chainHandler, MposError error);
	public void onSuccess(AbstractChainHandler chainHandler, String entered);
	
}
