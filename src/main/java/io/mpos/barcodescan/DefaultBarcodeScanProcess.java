/*
 * Runs one barcode scan. start() connects the accessory through the accessory module; on success,
 * a payment accessory first shows the scanner prompt in the background, and then the scanner
 * component is started. Each state change goes to the listener through the event dispatcher.
 * Failures, aborts and single-mode results return a payment accessory's display to idle and then
 * fire onCompleted. The details object, accessory, barcode component and abortRequested flag are
 * shared across these callbacks; the flag carries an abort requested before an accessory exists
 * over to when the connection completes.
 */
package io.mpos.barcodescan;

import bolts.Continuation;
import bolts.Task;

import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.barcode.BarcodeAccessoryComponent;
import io.mpos.accessories.components.barcode.BarcodeDetails;
import io.mpos.accessories.components.barcode.BarcodeScanMode;
import io.mpos.accessories.components.barcode.StartScanListener;
import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.BarcodeScanProcess;
import io.mpos.transactionprovider.BarcodeScanProcessDetails;
import io.mpos.transactionprovider.BarcodeScanProcessListener;
import io.mpos.transactionprovider.BarcodeScanStateDetails;

import java.util.concurrent.Callable;

public class DefaultBarcodeScanProcess implements BarcodeScanProcess {

    /**
     * This one instance is handed to every listener call, so a listener holding it sees later
     * updates.
     */
    private final BarcodeScanDetailsState details = new BarcodeScanDetailsState();
    private Accessory accessory;
    private BarcodeAccessoryComponent barcodeComponent;

    /**
     * Reset to empty by start() and replaced by each scan result.
     */
    private BarcodeDetails barcodeDetails = BarcodeDetails.createEmpty();
    private final EventDispatcher eventDispatcher;
    private final AccessoryParameters accessoryParameters;
    private final AccessoryModule accessoryModule;
    private final BarcodeScanProcessListener listener;
    /**
     * Set only while connecting with no accessory yet, then read when the connection completes;
     * cleared by every failure and abort path.
     */
    private boolean abortRequested;
    private final StartScanParameters scanParameters;

    public DefaultBarcodeScanProcess(EventDispatcher eventDispatcher, AccessoryParameters accessoryParameters, StartScanParameters scanParameters,
                                     AccessoryModule accessoryModule, BarcodeScanProcessListener listener) {
        this.eventDispatcher = eventDispatcher;
        this.accessoryParameters = accessoryParameters;
        this.scanParameters = scanParameters;
        this.accessoryModule = accessoryModule;
        this.listener = listener;
    }

    private interface ScanFinishCallback {
        void onFinished();
    }

    /**
     * On a payment accessory, waits 400 ms and then asks its display for the idle screen, calling
     * back on both success and failure so completion is reported either way. Any other accessory,
     * including none, calls back at once.
     */
    private void displayIdleThen(final ScanFinishCallback callback) {
        if (accessory instanceof PaymentAccessory) {
            final PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;
            Task.delay(400/*show prompt 400ms before displaying idle screen*/).continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) throws Exception {
                    if (task.isCancelled() && task.isFaulted()) {
                        return null;
                    }
                    paymentAccessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
                        @Override
                        public void failure(Accessory accessory, MposError error) {
                            if (callback != null) {
                                callback.onFinished();
                            }
                        }

                        @Override
                        public void success(Accessory accessory) {
                            if (callback != null) {
                                callback.onFinished();
                            }
                        }
                    });
                    return null;
                }
            });
        } else {
            callback.onFinished();
        }
    }

    /**
     * Clears a pending abort so a later connection result cannot start an abort. It then posts
     * FAILED and records the error, and fires completion only after the idle screen step.
     */
    private void handleError(MposError error) {
        clearAbortRequest();
        setState(BarcodeScanStateDetails.FAILED);
        details.setError(error);
        displayIdleThen(new ScanFinishCallback() {
            @Override
            public void onFinished() {
                notifyCompleted();
            }
        });
    }

    private void setState(BarcodeScanStateDetails state) {
        updateState(state, false);
    }

    /**
     * The information text is recomputed from the new state before notifying, so the listener gets
     * matching text; skipNotify lets a completion event stand alone without a preceding status
     * event.
     */
    private void updateState(BarcodeScanStateDetails state, boolean skipNotify) {
        details.setStateDetails(state);
        updateLocalizedInformation();
        if (!skipNotify) {
            notifyStatusChanged();
        }
    }

    /**
     * Connection progress events are dropped, so the scan's listener sees only
     * CONNECTING_TO_ACCESSORY until the connection finishes.
     */
    private void connectAccessory() {
        accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Stored on every outcome, so requestAbort and displayIdleThen can use the
                // accessory even after a failed or aborted connect.
                DefaultBarcodeScanProcess.this.accessory = accessory;
                switch (details.getState()) {
                    case ABORTED:
                        finishAborted();
                        break;
                    case FAILED:
                        handleError(details.getError());
                        break;
                    case COMPLETED:
                        // An abort requested during connect is carried out now, instead of
                        // prompting and scanning.
                        if (abortRequested) {
                            abortScan();
                        } else {
                            showScannerPrompt();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The scan starts only after the prompt is shown successfully; a prompt failure ends the
     * process as FAILED.
     */
    private void showScannerPrompt() {
        if (accessory instanceof PaymentAccessory) {
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() {
                    AccessoryPromptHelper.displayPromptText((PaymentAccessory)accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                        @Override
                        public void onOperationFailure(Accessory accessory, MposError error) {
                            handleError(error);
                        }

                        @Override
                        public void onOperationSuccess(Accessory accessory, LocalizationPrompt arguments) {
                            startScan();
                        }
                    }, LocalizationPrompt.BARCODE_SCANNER_ACTIVE);
                    return null;
                }
            });
        } else {
            startScan();
        }
    }

    private void startScan() {
        // The scanner starts only from the state set by start(); a run already ended, for example
        // as FAILED, is reported as an error instead.
        if (details.currentStateDetails() != BarcodeScanStateDetails.CONNECTING_TO_ACCESSORY) {
            handleError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Cannot start scanner, invalid state: " + details.currentStateDetails()));
            return;
        }
        if (accessory.getConnectionState() != AccessoryConnectionState.CONNECTED) {
            handleError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Accessory not ready to scan barcode"));
            return;
        }
        // Looked up again for each start; a missing component ends the run as FAILED.
        barcodeComponent = (BarcodeAccessoryComponent)accessory.getAccessoryComponent(AccessoryComponentType.BARCODE_SCANNER);
        if (barcodeComponent == null) {
            reportMissingComponent();
            return;
        }
        barcodeComponent.startScanner(scanParameters, new StartScanListener() {
            @Override
            public void aborted() {
                finishAborted();
            }

            @Override
            public void failure(MposError error) {
                handleError(error);
            }

            @Override
            public void ready() {
                // Moving to WAITING_FOR_SCAN switches the information text to the scanner-active
                // prompt.
                setState(BarcodeScanStateDetails.WAITING_FOR_SCAN);
            }

            @Override
            public void scan(BarcodeDetails details) {
                barcodeDetails = details;
                // In SINGLE mode the first scan ends the run: idle screen, then COMPLETED stored
                // without a status event, then onCompleted. In any other mode each scan only posts
                // a COMPLETED status, and the scanner keeps running.
                if (scanParameters.getScanMode() == BarcodeScanMode.SINGLE) {
                    displayIdleThen(new ScanFinishCallback() {
                        @Override
                        public void onFinished() {
                            updateState(BarcodeScanStateDetails.COMPLETED, true);
                            notifyCompleted();
                        }
                    });
                } else {
                    setState(BarcodeScanStateDetails.COMPLETED);
                }
            }
        });
    }

    private void abortScan() {
        if (accessory == null) {
            return;
        }
        // True when no component was fetched yet, meaning the scanner was never started and no
        // aborted callback can follow. For example, an abort flagged during connect reaches here
        // with a null component, calls abort() and finishes at once. Once the scanner was started,
        // finishing is left to its aborted callback.
        boolean firstTry = barcodeComponent == null;
        barcodeComponent = (BarcodeAccessoryComponent)accessory.getAccessoryComponent(AccessoryComponentType.BARCODE_SCANNER);
        if (barcodeComponent != null) {
            barcodeComponent.abort();
            if (firstTry) {
                finishAborted();
            }
        } else {
            reportMissingComponent();
        }
    }

    /**
     * Stores ABORTED without a status event; the listener learns of it only through onCompleted
     * after the idle screen.
     */
    private void finishAborted() {
        clearAbortRequest();
        details.setStateDetails(BarcodeScanStateDetails.ABORTED);
        updateLocalizedInformation();
        displayIdleThen(new ScanFinishCallback() {
            @Override
            public void onFinished() {
                notifyCompleted();
            }
        });
    }

    private void updateLocalizedInformation() {
        // The prompt for the current state is localized and then formatted into display lines.
        String[] arguments = DisplayTextHelper.localize(BarcodeScanPromptMapper.toPrompt(details.currentStateDetails()));
        details.setInformation(DisplayTextHelper.formatForDisplay(arguments));
    }

    private void notifyStatusChanged() {
        // Both notifiers deliver on the event dispatcher and skip delivery when no listener was
        // given.
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStatusChanged(DefaultBarcodeScanProcess.this, details);
                }
            }
        });
    }

    private void notifyCompleted() {
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(DefaultBarcodeScanProcess.this, details);
                }
            }
        });
    }

    private void reportMissingComponent() {
        handleError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "No barcode component found " + details.currentStateDetails()));
    }

    private void clearAbortRequest() {
        abortRequested = false;
    }

    /**
     * Clears any previous barcode and posts CONNECTING_TO_ACCESSORY before connecting; startScan
     * later requires this exact state.
     */
    public void start() {
        barcodeDetails = BarcodeDetails.createEmpty();
        setState(BarcodeScanStateDetails.CONNECTING_TO_ACCESSORY);
        connectAccessory();
    }

    @Override
    public boolean canBeAborted() {
        return true;
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public BarcodeDetails getBarcodeDetails() {
        return barcodeDetails;
    }

    @Override
    public BarcodeScanProcessDetails getDetails() {
        return details;
    }

    @Override
    public boolean requestAbort() {
        if (accessory != null) {
            abortScan();
            return true;
        }
        if (details.currentStateDetails() == BarcodeScanStateDetails.CONNECTING_TO_ACCESSORY ||
                details.currentStateDetails() ==  BarcodeScanStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER) {
            abortRequested = true;
        }
        return true;
    }

}
