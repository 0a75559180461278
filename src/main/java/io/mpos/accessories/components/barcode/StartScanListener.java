/*
 * Receives scanner callbacks: readiness, each barcode, abort, or failure.
 */
package io.mpos.accessories.components.barcode;

import io.mpos.errors.MposError;

public interface StartScanListener {
    void ready();
    void scan(BarcodeDetails barcodeDetails);
    void aborted();
    void failure(MposError e);
}
