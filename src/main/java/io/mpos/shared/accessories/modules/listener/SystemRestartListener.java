/*
 * Callback interface for restarting an accessory, reporting success or an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

public interface SystemRestartListener {

    void success(Accessory accessory);
    void failure(Accessory accessory, MposError error);

}
