/*
 * Callback interface for reading accessory encryption status, returning EncryptionDetails on
 * success or an MposError on failure.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;

public interface EncryptionGetStatusListener {

    void success(Accessory accessory, EncryptionDetails encryptionDetails);
    void failure(Accessory accessory, MposError error);

}
