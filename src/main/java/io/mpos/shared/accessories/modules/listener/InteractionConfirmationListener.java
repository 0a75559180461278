/*
 * Callback interface for a confirmation prompt on an accessory, reporting an InteractionResult on
 * success or an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;

public interface InteractionConfirmationListener {

    void success(Accessory accessory, InteractionResult result);
    void failure(Accessory accessory, MposError error);

}
