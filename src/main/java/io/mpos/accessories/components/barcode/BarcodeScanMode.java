/*
 * SINGLE versus CONTINUOUS scanning; StartScanParameters defaults to CONTINUOUS.
 */
package io.mpos.accessories.components.barcode;

public enum BarcodeScanMode {
    SINGLE,
    CONTINUOUS
}
