/*
 * Receives an untyped Set produced by a chain handler, or the error that stopped it.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

import java.util.Set;

public interface SetResultListener {
	
	public void setFailed(AbstractChainHandler chainHandler, MposError error);
	public void setReceived(AbstractChainHandler chainHandler, Set result);

}
