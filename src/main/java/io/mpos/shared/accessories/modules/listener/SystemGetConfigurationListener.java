/*
 * Callback interface for reading accessory configuration; success passes a Set of
 * ConfigurationItem, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.Set;

public interface SystemGetConfigurationListener {

    void success(Accessory accessory, Set<ConfigurationItem> items);
    void failure(Accessory accessory, MposError error);

}
