/*
 * Callback interface for encryption initialization; success returns its results as an untyped
 * String-to-Object map.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

import java.util.Map;

public interface EncryptionInitializeListener {

    void success(Accessory accessory, Map<String, Object> keyValue);
    void failure(Accessory accessory, MposError error);

}
