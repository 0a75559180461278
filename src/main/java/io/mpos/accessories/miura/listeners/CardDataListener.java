package io.mpos.accessories.miura.listeners;

import io.mpos.errors.MposError;

/**
 * Receives system info (name, icn, serial number), or completion or failure.
 */
public interface CardDataListener {

	public void systemInfoCompleted();
	public void systemInfoFailed(MposError error);
	public void systemInfoReceived(String name, String icn, String serialNumber);

}
