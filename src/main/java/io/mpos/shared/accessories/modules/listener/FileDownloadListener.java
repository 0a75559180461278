/*
 * Callback interface for downloading an accessory file, shaped like the delete listener: both
 * outcomes carry the AccessoryFile.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;

public interface FileDownloadListener {

    void success(Accessory accessory, AccessoryFile file);
    void failure(Accessory accessory, AccessoryFile file, MposError error);

}
