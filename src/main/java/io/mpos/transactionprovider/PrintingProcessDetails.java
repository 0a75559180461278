/*
 * Details for printing processes, typed by coarse and fine printing states.
 */
package io.mpos.transactionprovider;

public interface PrintingProcessDetails extends ProcessDetails<PrintingProcessDetailsState, PrintingProcessDetailsStateDetails> {
}
