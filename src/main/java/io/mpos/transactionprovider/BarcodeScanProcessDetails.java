/*
 * Details for barcode scans, typed by coarse and fine scan state.
 */
package io.mpos.transactionprovider;

public interface BarcodeScanProcessDetails extends ProcessDetails<BarcodeScanState, BarcodeScanStateDetails> {

}
