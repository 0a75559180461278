/*
 * Outcome of fetchWhitelist: success delivers the WhitelistAccessory set with a
 * ProcessingOptionsContainer, and failure carries only the error, with no accessory.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

public interface WhitelistListener {

    void success(Set<WhitelistAccessory> whitelist, ProcessingOptionsContainer options);

    void failure(MposError error);

}
