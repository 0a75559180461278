/*
 * Accessory process whose creator calls start after building it.
 */
package io.mpos.shared.transactionprovider;

import io.mpos.transactionprovider.AccessoryProcess;

public interface StartableAccessoryProcess extends AccessoryProcess {

    void start();
}
