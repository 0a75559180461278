/*
 * Receives each barcode scan status change and the final completion.
 */
package io.mpos.transactionprovider;

public interface BarcodeScanProcessListener {

    void onStatusChanged(BarcodeScanProcess process, BarcodeScanProcessDetails details);

    void onCompleted(BarcodeScanProcess process, BarcodeScanProcessDetails details);
}
