/*
 * Receives card slot state: the answer to a status query, unsolicited card changes as events, or a
 * failure with its handler.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;

public interface CardStatusListener {
	
	public void cardStatusReceived(AccessoryCardEvent accessoryCard);
	public void cardStatusFailed(AbstractChainHandler chainHandler, MposError error);
	public void cardStatusChanged(AccessoryCardEvent accessoryCard);

}
