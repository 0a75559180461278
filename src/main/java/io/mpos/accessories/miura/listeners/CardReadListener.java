package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * Reports card reading outcomes that end processing: a failure, a cancellation with its reason, or
 * the detected card type along with the magstripe data.
 */
public interface CardReadListener {
	
	public void onFailure(AbstractChainHandler chainHandler, MposError error);
	public void onCancelled(AbstractChainHandler chainHandler, AbstractCardProcessingModule.CancelReason reason);
	public void onSuccess(AbstractChainHandler chainHandler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

}
