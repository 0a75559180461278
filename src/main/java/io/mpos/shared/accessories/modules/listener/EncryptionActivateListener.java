/*
 * Callback interface for activating encryption on an accessory; success passes EncryptionDetails
 * and a stateChanged flag, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;

public interface EncryptionActivateListener {

    void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean stateChanged);
    void failure(Accessory accessory, MposError error);

}
