package io.mpos.accessories.components.printer;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

/**
 * Provides access to a printer-capable accessory component.
 */
public interface PrinterAccessoryComponent extends AccessoryComponent {

    /**
     * Returns the state of the printer component.
     *
     * @return State of printer component.
     */
    PrinterAccessoryComponentState getState();

    /**
     * Add listener for printing finished events.
     *
     * @param listener The listener to add.
     */
    void addListener(ReceiptPrintingListener listener);

    /**
     * Remove listener for printing finished events.
     *
     * @param listener The listener to remove.
     */
    void removeListener(ReceiptPrintingListener listener);

    /**
     * Print a receipt on the printer accessory.
     *
     * @param receipt The receipt to print.
     */
    void printReceipt(Receipt receipt);
}
