/*
 * Receives the SRED and PIN encryption detail states reported for an accessory, or the error, each
 * together with the chain handler involved.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetailsState;

public interface EncryptionListener {

	public void encryptionFailed(AbstractChainHandler chainHandler, MposError error);
	public void encryptionDetailsReceived(AbstractChainHandler chainHandler, EncryptionDetailsState sredState, EncryptionDetailsState pinState);

}
