package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Listener for accessory connect, disconnect and cancel connect requests.
 */
public interface AccessoryConnectionStateListener extends MposListener {

    /**
     * Event for failed accessory cancel connect requests.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     * @param mposError {@link io.mpos.errors.MposError}
     */
    void onAccessoryCancelConnectFailure(Accessory accessory, MposError mposError);

    /**
     * Event for successful accessory cancel connect requests.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     */
    void onAccessoryCancelConnectSuccess(Accessory accessory);

    /**
     * Event for accessory connect failures.
     *
     * @param mposError {@link io.mpos.errors.MposError}
     */
    void onAccessoryConnectFailure(MposError mposError);

    /**
     * Event for accessory connect successes.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     */
    void onAccessoryConnectSuccess(Accessory accessory);

    /**
     * Event for accessory disconnect failures.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     * @param mposError {@link io.mpos.errors.MposError}
     */
    void onAccessoryDisconnectFailure(Accessory accessory, MposError mposError);

    /**
     * Event for accessory disconnect successes.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     */
    void onAccessoryDisconnectSuccess(Accessory accessory);

}
