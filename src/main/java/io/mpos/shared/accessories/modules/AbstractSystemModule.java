package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * Module responsible for general system tasks on the accessory, such as
 * configuration download and parameter setup.
 * 
 */
public abstract class AbstractSystemModule extends AbstractModule {
	/**
	 * System operations such as restart and firmware updates target only this accessory.
	 */
	public AbstractSystemModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Get configuration from supplied accessory.
	 * 
	 * @param listener
	 *            Listener to notify when system configuration has been
	 *            retrieved or an error was returned by the accessory.
	 */
	public abstract void getConfiguration(final SystemGetConfigurationListener listener);

	/**
	 * Get information from the accessory.
	 * 
	 * @param listener
	 *            Listener to notify when the information has been obtained or
	 *            any irregular condition has been reported by the accessory.
	 */
	public abstract void getInformation(final SystemGetInformationListener listener);

	/**
	 * Initialize the accessory and prepare it for further usage.
	 * 
	 * @param listener
	 *            Listener to notify of a success or failure of executing the
	 *            operation.
	 */
	public abstract void initialize(final SystemInitializeListener listener);

	/**
	 * Restart the accessory.
	 * 
	 * @param listener
	 *            Listener to notify of progress or errors.
	 */
	public abstract void restart(final SystemRestartListener listener);

	/**
	 * Sets new configuration data to the supplied accessory.
	 * 
	 * @param payloads
	 *            Data to transfer to the accessory.
	 * @param listener
	 *            Listener to notify of the result of the operation.
	 */
	public abstract void setConfiguration(final List<WhitelistAccessoryRequirement> payloads,
	                                      final SystemSetConfigurationListener listener);

	/**
	 * Sets new firmware to the supplied accessory.
	 * 
	 * @param payloads
	 *            Contains a List of firmware files to transfer to the
	 *            accessory.
     * @param listener
     *            Listener to notify of the result of the operation.
	 */
	public abstract void setFirmware(final List<WhitelistAccessoryRequirement> payloads,
	                                 final SystemSetSoftwareListener listener);

	/**
	 * Sets new software to the supplied accessory.
	 * 
	 * @param payloads
	 *            Contains a List of software files to transfer to the
	 *            accessory.
	 * @param listener
	 *            Listener to notify of the result of the operation.
	 */
	public abstract void setSoftware(final List<WhitelistAccessoryRequirement> payloads,
	                                  final SystemSetSoftwareListener listener);
}
