/*
 * Callback interface for reading an accessory's log, which success delivers as one String.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

public interface LogGetListener {

    void success(Accessory accessory, String accessoryLog);
    void failure(Accessory accessory, MposError error);

}
