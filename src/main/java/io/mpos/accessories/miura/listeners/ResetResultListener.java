/*
 * Receives a map of string keys to string values produced by a chain handler, or the error that
 * stopped it.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

import java.util.Map;

public interface ResetResultListener {

	public void mapFailed(AbstractChainHandler chainHandler, MposError error);
	public void mapReceived(AbstractChainHandler chainHandler, Map<String, String> result);

}
