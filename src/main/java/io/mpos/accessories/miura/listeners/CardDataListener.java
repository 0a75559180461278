package io.mpos.accessories.miura.listeners;

import io.mpos.errors.MposError;

/**
 * Receives the card data read (SRED data, KSN, masked PAN), or the cancel or failure.
 */
public interface CardDataListener {

	public void aborted();
	public void failure(MposError error);
	public void success(String sredData, String ksn, String maskedPan);

}
