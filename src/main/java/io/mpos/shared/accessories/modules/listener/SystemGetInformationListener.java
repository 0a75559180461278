/*
 * Callback interface for reading accessory information; success passes AccessoryDetails and
 * AccessoryType separately, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.MposError;

public interface SystemGetInformationListener {

    void success(Accessory accessory, AccessoryDetails details, AccessoryType type);
    void failure(Accessory accessory, MposError error);

}
