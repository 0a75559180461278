/*
 * Receives status changes and completion of a printing process.
 */
package io.mpos.transactionprovider;

public interface PrintingProcessListener extends BasicProcessListener<PrintingProcess, PrintingProcessDetails> {
}
