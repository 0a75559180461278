/*
 * Callback interface for deleting an accessory's log, reporting success or an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

public interface LogDeleteListener {

    void success(Accessory accessory);
    void failure(Accessory accessory, MposError error);

}
