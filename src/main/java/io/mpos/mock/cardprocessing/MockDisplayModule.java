/*
 * Simulates an accessory display that never shows anything. Each display request is acknowledged
 * as successful on a Bolts background task, so the callback runs on another thread, not on the
 * caller's. The listener gets back the same texts or PIN information it was given, and a null
 * listener simply means no callback. The two timeout-related idle-screen methods do nothing.
 */
package io.mpos.mock.cardprocessing;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.concurrent.Callable;

public class MockDisplayModule extends GenericNotificationDisplayModule {

    public MockDisplayModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * No idle-screen timer is kept here, so there is nothing to cancel and no callback follows.
     */
    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {

    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        // Task.callInBackground moves the success callback onto a background thread; the method
        // itself returns without waiting for it.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (listener != null) {
                    listener.success(mAccessory);
                }

                return null;
            }
        });
    }

    /**
     * Empty: no idle screen is scheduled, so callers see neither a change nor a callback.
     */
    @Override
    public void displayIdleScreenAfterTimeout() {

    }

    @Override
    public void displayPinUpdate(final PinInformation pinInformation, final String[] texts, final DisplayPinUpdateListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (listener != null) {
                    // The PIN information and texts are passed through unchanged, as if the device
                    // had displayed them.
                    listener.success(mAccessory, pinInformation, texts);
                }

                return null;
            }
        });
    }

    @Override
    public void displayText(final String[] texts, final GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (listener != null) {
                    listener.onOperationSuccess(mAccessory, texts);
                }

                return null;
            }
        });
    }

}
