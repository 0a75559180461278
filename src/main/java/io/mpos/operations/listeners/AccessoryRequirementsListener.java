/*
 * Outcome of fetchRequirements: success gives the WhitelistAccessoryRequirement list, failure an
 * MposError, and each names the Accessory involved.
 */
package io.mpos.operations.listeners;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface AccessoryRequirementsListener {

    void success(Accessory accessory, List<WhitelistAccessoryRequirement> whitelistAccessoryReqs);

    void failure(Accessory accessory, MposError error);

}
