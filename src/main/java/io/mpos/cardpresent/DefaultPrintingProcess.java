/*
 * Prints a transaction's customer receipt on a printer accessory. lookupTransaction asks the
 * provider for the transaction, and the lookup success stores the receipt and connects. The
 * connect success finds the printer component and sends the receipt, the print result triggers a
 * disconnect, and the disconnect callback calls finish(). Provider results arrive through
 * listeners registered in the constructor and removed in release(), so the lookup and print
 * callbacks filter by transaction identifier and receipt. The abortRequested flag is checked
 * before connecting and before printing, and the count of non-card processes goes up in
 * lookupTransaction and down in release().
 */
package io.mpos.cardpresent;

import io.mpos.process.PrintingProcessStateTracker;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.receipts.Receipt;

public class DefaultPrintingProcess implements AccessoryConnectionStateListener,
        TransactionLookupWithTransactionIdentifierListener, PrintingProcess {
    private String transactionIdentifier;
    private Provider provider;
    private ProcessTracker processTracker;
    private PrintingProcessListener listener;
    private AccessoryParameters accessoryParameters;

    private Accessory accessory;
    private PrinterAccessoryComponent printerComponent;
    private Receipt receipt;
    /**
     * Nothing resets this once it is set; connect() and findPrinterAndPrint() check it and end the
     * process as aborted instead of going on.
     */
    private boolean abortRequested = false;
    private PrintingProcessStateTracker processDetails;

    public DefaultPrintingProcess(Provider provider, ProcessTracker processTracker,
                                  AccessoryParameters accessoryParameters,
                                  PrintingProcessListener listener) {
        this.provider = provider;
        this.processTracker = processTracker;
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        this.listener = listener;
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // Listeners are registered at construction, before lookupTransaction runs, and are removed
        // in release().
        registerListeners();

        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        this.processDetails = new PrintingProcessStateTracker("DefaultPrintingProcess", this,
                eventDispatcher, listener);
        this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    private void connect() {
        // The connecting state is sent only on the first attempt; a retry after a connect failure
        // finds the accessory already set and keeps the waiting-for-printer state.
        if (this.accessory == null) {
            this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_PRINTER);
        }

        if (!abortRequested) {
            // The outcome arrives through onAccessoryConnectSuccess or onAccessoryConnectFailure;
            // the returned accessory is stored so requestAbort can cancel this connect.
            this.accessory = provider.connectToAccessory(accessoryParameters);
        }
        else {
            processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            finish();
        }
    }

    private void findPrinterAndPrint() {
        if (!abortRequested) {
            AccessoryComponent accessoryComponent = accessory.getAccessoryComponent(AccessoryComponentType.PRINTER);
            // A missing component, or one that is not a PrinterAccessoryComponent, fails with
            // ACCESSORY_COMPONENT_NOT_FOUND and finishes without disconnecting.
            if (accessoryComponent != null && accessoryComponent instanceof PrinterAccessoryComponent) {
                printerComponent = (PrinterAccessoryComponent) accessoryComponent;
                sendToPrinter();
            }
            else {
                processDetails.fail(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND));
                finish();
            }
        }
        else {
            // An abort after connecting marks the process aborted and disconnects; finish() then
            // runs from the disconnect callback.
            processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            provider.disconnectFromAccessory(accessory);
        }
    }

    private void sendToPrinter() {
        this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.SENDING_TO_PRINTER);
        // The listener is added before printReceipt, and results for any receipt other than this
        // one are ignored; both outcomes disconnect, and finish() follows from the disconnect
        // callback.
        printerComponent.addListener(new ReceiptPrintingListener() {
			@Override
            public void success(Receipt receipt) {
                if (receipt!= null && receipt.equals(DefaultPrintingProcess.this.receipt)) {
                    DefaultPrintingProcess.this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.SENT_TO_PRINTER);
                    provider.disconnectFromAccessory(accessory);
                }
            }

            @Override
            public void failure(Receipt receipt, MposError error) {
                if (receipt!= null && receipt.equals(DefaultPrintingProcess.this.receipt)) {
                    DefaultPrintingProcess.this.processDetails.fail(error);
                    provider.disconnectFromAccessory(accessory);
                }
            }
        });

        printerComponent.printReceipt(this.receipt);
    }

    private void finish() {
        this.processDetails.complete();

        release();
    }

    /**
     * Every finishing path ends here, so each finish lowers the non-card process count by one.
     */
    private void release() {
        accessory = null;
        unregisterListeners();
        processTracker.decrementNonCardProcessOngoing();
    }

    @Override
    public boolean canAbort() {
        PrintingProcessDetails details = this.processDetails.getDetails();
        // Abort is allowed only before anything is sent to the printer; from sending onward,
        // canAbort and requestAbort return false.
        switch (details.getState()) {
            case CREATED:
            case FETCHING_TRANSACTION:
            case CONNECTING_TO_PRINTER:
                return true;
            default:
                return false;
        }
    }

    protected void registerListeners() {
        provider.addTransactionLookupWithTransactionIdentifierListener(this);
        provider.addAccessoryConnectionStateListener(this);
    }

    public void lookupTransaction(String transactionIdentifier) {
        // Raised here and lowered in release(), so this call opens the count that finish() closes.
        processTracker.incrementNonCardProcessOngoing();

        this.transactionIdentifier = transactionIdentifier;

        this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.FETCHING_TRANSACTION);
        provider.lookupTransactionWithTransactionIdentifier(this.transactionIdentifier);
    }


    protected void unregisterListeners() {
        provider.removeTransactionLookupWithTransactionIdentifierListener(this);
        provider.removeAccessoryConnectionStateListener(this);
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public PrinterAccessoryComponent getPrinterAccessoryComponent() {
        return printerComponent;
    }

    @Override
    public Receipt getReceipt() {
        return this.receipt;
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
        this.processDetails.fail(error);
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
        finish();
    }

    @Override
    public void onAccessoryConnectFailure(MposError error) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc connect failure=" + error);
        // A connect failure does not fail the process: the state becomes waiting-for-printer and
        // connect() runs again, which repeats until a connect succeeds or an abort request makes
        // the next connect() report aborted and finish.
        this.processDetails.updateStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER);
        connect();
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc connect");
        this.accessory = accessory;
        findPrinterAndPrint();
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc disconnect failure=" + error);
        this.processDetails.fail(error);
        finish();
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc disconnect");
        finish();
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError error) {
        // These listeners get results for every lookup made through the provider, so only the
        // identifier this process asked for is handled.
        if (this.transactionIdentifier.equals(transactionIdentifier)) {
            processDetails.fail(error);
            finish();
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction) {
        if (this.transactionIdentifier.equals(transactionIdentifier)) {
            // Kept so that the print callbacks can match their receipt against it with equals.
            receipt = transaction.getCustomerReceipt();
            connect();
        }
    }

    @Override
    public boolean requestAbort() {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "requestAbort");

        // Returns true on every call while abortable, including repeated calls; the connect is
        // cancelled only on the first request and only in CONNECTING_TO_PRINTER. In CREATED or
        // FETCHING_TRANSACTION only the flag is set, and connect() then ends the process as
        // aborted once the lookup succeeds.
        if (canAbort()) {
            if (!abortRequested) {
                PrintingProcessDetails details = this.processDetails.getDetails();
                if (details.getState() == PrintingProcessDetailsState.CONNECTING_TO_PRINTER) {
                    provider.cancelConnectToAccessory(this.accessory);
                }
            }

            abortRequested = true;
            return true;
        }

        return false;
    }


}
