/*
 * Handle for a receipt printing job, exposing the printer component, the receipt, the accessory
 * and abort control.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

public interface PrintingProcess {
    PrinterAccessoryComponent getPrinterAccessoryComponent();

    Receipt getReceipt();

    Accessory getAccessory();

    boolean requestAbort();

    boolean canAbort();
}
