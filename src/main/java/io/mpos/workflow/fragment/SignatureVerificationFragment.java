/*
 * Collects the customer's signature for a payment and reports whether it was verified. start puts
 * the transaction into AWAITING_SIGNATURE and shows a signature prompt on the accessory. Once the
 * prompt is shown, it requests the CUSTOMER_SIGNATURE action from the workflow context on a
 * background task. The answer comes back through handleAction: a verified signature is stored on
 * the payment details before the result listener gets true, and an unverified one yields false.
 * Each step first checks whether the fragment's status is ABORT and stops if so.
 */
package io.mpos.workflow.fragment;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerSignatureResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.concurrent.Callable;

public class SignatureVerificationFragment extends WorkflowFragment {

    private final BooleanSuccessListener resultListener;

    public SignatureVerificationFragment(DefaultTransaction transaction, AbstractPaymentWorkflow core, BooleanSuccessListener resultListener, DefaultPaymentListener callback) {
        super(transaction, core, callback);
        this.resultListener = resultListener;
    }

    @Override
    public void start() {
        requestSignature();
    }

    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse arguments) {
        handleSignatureResponse(action, arguments);
    }

    private void handleSignatureResponse(TransactionAction action, TransactionActionResponse arguments) {
        // Anything arriving after an abort is silently ignored, as are responses for other actions
        // or of another response type.
        if (status == FragmentState.ABORT) return;

        if (action != TransactionAction.CUSTOMER_SIGNATURE) {
            return;
        }
        if (!(arguments instanceof TransactionActionCustomerSignatureResponse)) {
            return;
        }

        TransactionActionCustomerSignatureResponse actionResult = (TransactionActionCustomerSignatureResponse) arguments;

        if (!actionResult.isVerified()) {
            Log.d("RequestSignaturePaymentWorkflowFragment", "signature has not been verified");

            notifyResult(false);

        } else {
            // A receipt signature needs no image, but a digital one must carry bytes. For example,
            // a response that is not on receipt and has a zero-length array goes to handleFailure,
            // and no result is sent.
            if (!actionResult.isOnReceipt() && (actionResult.getSignature() == null || actionResult.getSignature().length == 0)) {
                Log.d("RequestSignaturePaymentWorkflowFragment", "signature is null or empty");
                handleFailure(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Signature is null or empty"));

                return;
            }

            DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
            // Receipt signatures record only the type; digital ones also store the signature bytes
            // through the wrapper built around the transaction's payment details.
            if (actionResult.isOnReceipt()) {
                signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
            } else {
                signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
                signatureWrapper.setSignature(actionResult.getSignature());
            }

            notifyResult(true);
        }
    }

    private void requestSignature() {
        if (status == FragmentState.ABORT) return;

        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // The remove-card prompt is chosen only when quick chip is enabled and the card is still
        // in the accessory.
        boolean cardPresent = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

        transaction.propagateStateChange(TransactionState.AWAITING_SIGNATURE);

        AccessoryPromptHelper.displayPromptText(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                handleFailure(mposError);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                sendSignatureAction();
            }
        }, cardPresent ? LocalizationPrompt.REMOVE_CARD_WITH_SIGNATURE : LocalizationPrompt.PROVIDE_SIGNATURE);
    }

    private void sendSignatureAction() {
        if (status == FragmentState.ABORT) return;
        // Runs on a bolts background thread rather than the thread that delivered the prompt
        // callback.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                getContext().requestAction(TransactionAction.CUSTOMER_SIGNATURE, null);
                return null;
            }
        });
    }

    public void notifyResult(boolean isVerified) {
        if (status == FragmentState.ABORT) return;
        // With a null listener the verification result is dropped.
        if (resultListener != null) {
            resultListener.success(isVerified);
        }
    }
}
