/*
 * Asks the accessory's card processing module for an online PIN and stores the result in the
 * transaction's magstripe information. start marks the transaction AWAITING_PIN and sends the
 * request. The module answers through one of four callbacks. Success stores the PIN data, PIN KSN,
 * MAC data and MAC KSN as hex strings and then calls succeed. Cancel and failure go to the
 * inherited cancel and handleFailure, and bypass notifies the listener. requestOnlinePin does not
 * check the abort state; only bypassPin does.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionState;

public class OnlinePinFragment extends WorkflowFragment {

    private static final String TAG = "OnlinePinFragment";

    private boolean allowPinBypass;

    /**
     * allowPinBypass is forwarded to the PIN request and is fixed for the life of the fragment.
     */
    public OnlinePinFragment(final DefaultTransaction intialTransaction, final AbstractPaymentWorkflow context, boolean allowPinBypass, final DefaultPaymentListener listener) {
        super(intialTransaction, context, listener);
        this.allowPinBypass = allowPinBypass;
    }

    @Override
    public void start() {
        requestOnlinePin();
    }

    private void requestOnlinePin() {

        Log.t(TAG, "requesting pin...");
        transaction.propagateStateChange(TransactionState.AWAITING_PIN);
        transaction.getAccessory().getCardProcessingModule().requestPIN(transaction,
                allowPinBypass, new CardProcessingRequestPINListener() {
                    @Override
                    public void success(PaymentAccessory accessory, DefaultTransaction transaction, byte pinData[],
                                        byte pinKSN[], byte macData[], byte macKSN[]) {
                        // Only the KSN is logged, not the PIN data.
                        Log.t(TAG, "having a pin, ksn="
                                + ByteHelper.toHexShortString(pinKSN));

                        // fill pin information into transaction
                        MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(
                                transaction.getPaymentDetails()).getMagstripeInformation();
                        // All four byte arrays are stored as hex strings produced by the same
                        // helper.
                        magstripeInformation.setPinData(ByteHelper.toHexShortString(pinData));
                        magstripeInformation.setPinKSN(ByteHelper.toHexShortString(pinKSN));
                        magstripeInformation.setMacData(ByteHelper.toHexShortString(macData));
                        magstripeInformation.setMacKSN(ByteHelper.toHexShortString(macKSN));

                        succeed();
                    }

                    @Override
                    public void cancel(PaymentAccessory accessory, DefaultTransaction transaction) {
                        // The qualifier is needed because the listener declares its own cancel
                        // method, which hides the fragment's no-argument cancel inside this
                        // anonymous class.
                        OnlinePinFragment.this.cancel();
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                        handleFailure(error);
                    }

                    @Override
                    public void bypass(PaymentAccessory accessory, DefaultTransaction transaction) {
                        bypassPin();
                    }
                });

    }

    /**
     * Does nothing after an abort or without a listener; otherwise it forwards the bypass to the
     * payment listener.
     */
    private void bypassPin() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.bypass();
        }
    }

}
