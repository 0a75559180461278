/*
 * Best-effort teardown of accessories: one method only disconnects them, and the other first asks
 * card processing to abort running transactions and then disconnects. Both wrap their loops in a
 * catch-all that logs a warning. An exception therefore ends the remaining iterations but never
 * reaches the caller. All listeners are empty, so the outcome of each disconnect or abort is
 * ignored.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.Set;

public final class HardResetter {

    private static final String TAG = "HardResetter";

    /**
     * Only AbstractAccessory instances can be disconnected; any other Accessory in the set is
     * skipped.
     */
    public static void cancelConnectingToAccessories(Set<Accessory> accessories) {
        try {
            for (Accessory accessory : accessories) {
                if (accessory instanceof AbstractAccessory) {
                    AbstractAccessory abstractAccessory = (AbstractAccessory) accessory;
                    abstractAccessory.disconnect(new SuccessFailureListener() {

                        @Override
                        public void onSuccess(Object o) {

                        }

                        @Override
                        public void onFailure(MposError error) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception while hard resetting: cancelConnectingToAccessories", e);
        }
    }

    /**
     * Works in two phases. If the handler reports an ongoing transaction, each PaymentAccessory
     * that has one gets an abort request, then the thread sleeps 100 ms. After that every
     * accessory in the set is disconnected, whether or not anything was aborted.
     */
    public static void resetAndDisconnectAccessories(final ResourceHandler resourceHandler, Set<Accessory> accessories) {
        try {
            if (resourceHandler.isAnyTransactionOngoing()) {
                for (Accessory accessory : accessories) {
                    if (accessory instanceof PaymentAccessory) {
                        PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;
                        // The running transaction is cast to DefaultTransaction before being
                        // handed to the abort call.
                        DefaultTransaction runningTransaction = (DefaultTransaction) resourceHandler.getTransactionRunningOnAccessory(paymentAccessory);
                        if (runningTransaction != null) {
                            paymentAccessory.getCardProcessingModule().abortTransaction(runningTransaction, new CardProcessingAbortTransactionListener() {
                                @Override
                                public void success(PaymentAccessory accessory, Transaction transaction) {
                                }

                                @Override
                                public void failure(PaymentAccessory accessory, Transaction transaction, MposError mposError) {
                                }
                            });
                        }
                    }
                }
                Thread.sleep(100); //give PaymentAccessory/CardProcessing module/AbstractAccessory 100ms to abort
            }
            //disconnect accessory
            for (Accessory accessory : accessories) {
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {

                    @Override
                    public void onSuccess(Object o) {

                    }

                    @Override
                    public void onFailure(MposError error) {

                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception while hard resetting: resetAndDisconnectAccessories", e);
        }
    }
}
