package io.mpos.accessories.miura.listeners;

import io.mpos.errors.MposError;

/**
 * Receives the card data read (PAN, expiry, CVV), or the cancel or failure.
 */
public interface CardDataListener {

	public void aborted();
	public void failure(MposError error);
	public void success(String pan, String expiry, String cvv);

}
