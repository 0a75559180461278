/*
 * Simulates a barcode scanner whose outcome comes from the shared mock configuration. startScanner
 * stores the listener and reports ready at once. After the long delay it runs the configured
 * behaviour, emitting one, ten or no scans with a short pause after each. abort also waits the
 * long delay, then clears the scanning flag that the scan loop checks before each scan, and
 * reports aborted.
 */
package io.mpos.mock.accessories;

import bolts.Continuation;
import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.barcode.BarcodeAccessoryComponent;
import io.mpos.accessories.components.barcode.BarcodeDetails;
import io.mpos.accessories.components.barcode.StartScanListener;
import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

public class MockBarcodeScannerComponent implements BarcodeAccessoryComponent {

    private final MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();

    /**
     * True only while a delayed scan run is in progress; isBusy reads it, and the scan loop reads
     * it to stop early.
     */
    private boolean scanning;
    private StartScanListener scanListener;

    private interface DelayedAction {
        void run();
    }

    /**
     * Schedules the action as the continuation of a Bolts delay task, so the caller returns
     * immediately and the action runs once the configured long delay has passed.
     */
    private void runAfterDelay(final DelayedAction delayedAction) {
        Task.delay(mockConfiguration.getDelayLong()).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) {
                delayedAction.run();
                return null;
            }
        });
    }

    @Override
    public void abort() {
        runAfterDelay(new DelayedAction() {
            @Override
            public void run() {
                scanning = false;
                if (scanListener != null) {
                    scanListener.aborted();
                }
            }
        });
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.BARCODE_SCANNER;
    }

    @Override
    public boolean isBusy() {
        return scanning;
    }

    @Override
    public void startScanner(StartScanParameters parameters, StartScanListener listener) {
        // Kept in a field so that abort, and the delayed run, notify the same listener later.
        scanListener = listener;

        runAfterDelay(new DelayedAction() {
            @Override
            public void run() {
                scanning = true;

                int scans = 0;

                switch (mockConfiguration.getBarcodeScannerBehavior()) {
                    case SUCCESSFUL_SINGLE_SCAN:
                        scans = 1;
                        break;

                    case SUCCESSFUL_MULTIPLE_SCANS:
                        scans = 10;
                        break;

                    case FAILED:
                        MposError mposError = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Some error");
                        scanListener.failure(mposError);
                        break;
                }

                // With the multiple-scan behaviour this makes ten scan callbacks about one short
                // delay apart, unless abort clears scanning in between; the FAILED case leaves
                // scans at zero, so the loop is skipped.
                for (int i = 0; i < scans; i++) {
                    if (!scanning) {
                        return; // Cancel
                    }

                    BarcodeDetails details = new BarcodeDetails("A0B1");

                    scanListener.scan(details);

                    try {
                        Thread.sleep(mockConfiguration.getDelayShort());

                    } catch (InterruptedException e) {
                        // ok
                    }
                }

                scanning = false;
            }
        });

        // Called before the delayed run, so the listener hears ready before any scan or failure.
        listener.ready();
    }
}
