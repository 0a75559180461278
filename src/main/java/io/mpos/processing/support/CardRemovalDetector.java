/*
 * Lets several callers wait for the card to leave a payment accessory while sharing one removal
 * detection on the card processing module. Callers queue their listeners in pendingListeners. The
 * first waiter starts the detection and sets removalPending, and later waiters only join the
 * queue. Whichever result the module reports is sent to every queued listener in order, and then
 * the queue is cleared.
 */
package io.mpos.processing.support;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;

import java.util.ArrayList;
import java.util.List;

public class CardRemovalDetector {
    private PaymentAccessory paymentAccessory;
    private List<GenericOperationSuccessCancelFailureListener<Accessory, Void>> pendingListeners = new ArrayList<>();
    /**
     * True while a detectCardRemoval request is outstanding; it is cleared by success, by failure,
     * or by a cancel that is not ignored.
     */
    private boolean removalPending;

    public CardRemovalDetector(PaymentAccessory paymentAccessory) {
        this.paymentAccessory = paymentAccessory;
    }

    private void notifySuccess(Accessory accessory) {
        for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : pendingListeners) {
            listener.onOperationSuccess(accessory, null);
        }
        pendingListeners.clear();
    }

    private void notifyFailure(Accessory accessory, MposError error) {
        for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : pendingListeners) {
            listener.onOperationFailure(accessory, error);
        }
        pendingListeners.clear();
    }

    private void notifyCancel(Accessory accessory) {
        for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : pendingListeners) {
            listener.onOperationCancel(accessory);
        }
        pendingListeners.clear();
    }

    public void waitForCardRemoval(final GenericOperationSuccessCancelFailureListener<Accessory, Void> listener, final boolean ignoreCancel) {
        // With no accessory or no card inserted, the listener succeeds at once with the possibly
        // null accessory and is never queued.
        if (paymentAccessory == null || !paymentAccessory.isCardPresent()) {
            listener.onOperationSuccess(paymentAccessory, null);
        } else {
            pendingListeners.add(listener);
            // a detection is already running; the listener is notified with the others
            if (removalPending) {
                return;
            }
            // Only the first waiter's ignoreCancel is captured by the module listener; values
            // passed by callers that join a running detection have no effect.
            removalPending = true;
            paymentAccessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                @Override
                public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                    // When cancels are ignored, removalPending stays true and the queued listeners
                    // stay pending, so later callers keep joining this detection.
                    if (!ignoreCancel) {
                        removalPending = false;
                        notifyCancel(accessory);
                    }
                }

                @Override
                public void failure(PaymentAccessory accessory, MposError mposError) {
                    removalPending = false;
                    notifyFailure(accessory, mposError);
                }

                @Override
                public void success(PaymentAccessory accessory) {
                    removalPending = false;
                    notifySuccess(accessory);
                }
            });
        }
    }

}
