package io.mpos.platform;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * Gives the SDK access to the services of the platform it runs on.
 */
public interface PlatformToolkit {

    DeviceInformation getDeviceInformation();

    AssetsLoader getAssetsLoader();

    /**
     * Event deliveries run through this so listeners are called on the platform's thread.
     */
    EventDispatcher getEventDispatcher();

    /**
     * Settable, unlike the read-only LocalizationToolbox type Provider returns.
     */
    SettableLocalizationToolbox getLocalizationToolbox();

    /**
     * @return the logger that receives the SDK's log output
     */
    MposLogger getLogger();

    boolean isDebugBuild();

    /**
     * Creates the accessory the given parameters describe, with the connection the platform offers for it.
     */
    Accessory createAccessory(AccessoryParameters accessoryParameters);
}
