package io.mpos.accessories.components.barcode;

import io.mpos.accessories.components.AccessoryComponent;

/**
 * Scanner component; results arrive through the listener, not a return value.
 */
public interface BarcodeAccessoryComponent extends AccessoryComponent {

    /**
     * @param listener the listener to specify
     * @param parameters see {@link StartScanParameters}
     */
    void startScanner(StartScanParameters parameters, StartScanListener listener);
}
