package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.LogDeleteListener;
import io.mpos.shared.accessories.modules.listener.LogGetListener;

/**
 * Module responsible for retrieving and deleting logs from the accessory.
 * 
 */
public abstract class AbstractLogModule extends AbstractModule {
	/**
	 * The log module only wraps the accessory; the concrete subclasses decide how logs are fetched
	 * and deleted.
	 */
	public AbstractLogModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Request module to delete logs on the accessory.
	 * 
	 * @param listener
	 *            Listener to notify upon log deletion, or errors while
	 *            attempting to do so.
	 */
	public abstract void deleteLog(final LogDeleteListener listener);

	/**
	 * Request module to retrieve logs from the accessory.
	 * 
	 * @param listener
	 *            Listener to notify upon log retrieval, or errors while
	 *            attempting to do so.
	 */
	public abstract void getLog(final LogGetListener listener);
}
