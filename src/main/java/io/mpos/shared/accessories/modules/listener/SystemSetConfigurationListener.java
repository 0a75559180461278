/*
 * Callback interface for applying configuration to an accessory; success passes a list of
 * WhitelistAccessoryRequirement and a changed flag, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface SystemSetConfigurationListener {

    void success(Accessory accessory, List<WhitelistAccessoryRequirement> requirements, boolean changed);
    void failure(Accessory accessory, MposError error);

}
