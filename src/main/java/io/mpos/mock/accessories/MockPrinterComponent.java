/*
 * Simulates a receipt printer that keeps a list of receipt listeners. A short configured delay
 * after each printReceipt call, it reports to every registered listener either success or a
 * cover-open or paper-out error, as the mock configuration selects. The state is always NORMAL,
 * isBusy is always false and abort does nothing, so printing cannot be stopped once requested.
 */
package io.mpos.mock.accessories;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class MockPrinterComponent implements PrinterAccessoryComponent {

    private MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();
    /**
     * Plain LinkedList: a listener added twice is notified twice per receipt, and removeListener
     * drops only the first occurrence.
     */
    private List<ReceiptPrintingListener> listeners = new LinkedList<>();

    @Override
    public void abort() {

    }

    @Override
    public void addListener(final ReceiptPrintingListener receiptPrintingListener) {
        listeners.add(receiptPrintingListener);
    }

    @Override
    public PrinterAccessoryComponentState getState() {
        return PrinterAccessoryComponentState.NORMAL;
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.PRINTER;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void printReceipt(final Receipt receipt) {
        // Runs on a Bolts background task, so printReceipt returns at once and several receipts
        // can be in flight at the same time.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());

                switch(mockConfiguration.getPrinterAccessoryComponentBehavior()) {
                    case NORMAL:
                        // The list is iterated on the background thread at callback time, so it
                        // uses whatever listeners are registered when the delay ends, not when
                        // printing was requested.
                        for (ReceiptPrintingListener receiptPrintingListener : listeners) {
                            receiptPrintingListener.success(receipt);
                        }
                        break;
                    case COVER_OPEN:
                        for (ReceiptPrintingListener receiptPrintingListener : listeners) {
                            receiptPrintingListener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_COVER_OPEN));
                        }
                        break;
                    case EMPTY_PAPER:
                        for (ReceiptPrintingListener receiptPrintingListener : listeners) {
                            receiptPrintingListener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT));
                        }
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void removeListener(final ReceiptPrintingListener receiptPrintingListener) {
        listeners.remove(receiptPrintingListener);
    }

}
