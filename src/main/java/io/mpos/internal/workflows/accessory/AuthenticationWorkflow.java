/*
 * Runs the accessory's mutual authentication with the backend as a chain of asynchronous calls.
 * Each private step starts the next from its success callback: readData,
 * startAuthenticationChallenge, authenticate, completeAuthenticationChallenge, then
 * verifyAccessory. Every failure callback goes to fail. The listener stored by start receives
 * exactly one outcome for each run.
 */
package io.mpos.internal.workflows.accessory;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.operations.AccessoryOperations;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.workflow.AccessoryOperation;

/**
 * Mutual authentication of an accessory with the backend, run before an update of accessories
 * that require it: the server random goes to the accessory, the accessory's challenge to the
 * backend, the session key from the backend back to the accessory, and the accessory's answer to
 * the backend for verification. The first failing step ends the run.
 */
public class AuthenticationWorkflow extends AccessoryOperation {

    private static final String TAG = "AuthenticationWorkflow";

    private final AccessoryOperations accessoryOperations;
    private final AbstractPaymentAccessory paymentAccessory;
    /**
     * Set by start and read by verify and fail; start must run first, and calling it again
     * replaces the listener of a run still in progress.
     */
    private GenericOperationSuccessFailureListener<AccessoryOperation, Void> listener;

    public AuthenticationWorkflow(AccessoryOperations accessoryOperations, AbstractPaymentAccessory paymentAccessory) {
        this.accessoryOperations = accessoryOperations;
        this.paymentAccessory = paymentAccessory;
    }

    /**
     * The bytes read from the accessory are taken as the server random that opens the challenge.
     */
    public void start(GenericOperationSuccessFailureListener<AccessoryOperation, Void> listener) {
        this.listener = listener;
        Log.t(TAG, "reading server random");
        accessoryOperations.readData(paymentAccessory, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory accessory, byte[] serverRandom) {
                startChallenge(serverRandom);
            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                fail(error);
            }
        });
    }

    /**
     * The challenge produced by the accessory's security module is passed on to the backend
     * without change.
     */
    private void startChallenge(byte[] serverRandom) {
        paymentAccessory.getSecurityModule().startAuthenticationChallenge(serverRandom, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
            @Override
            public void onOperationSuccess(Accessory accessory, AuthenticationChallenge challenge) {
                requestSessionKey(challenge);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                fail(error);
            }
        });
    }

    /**
     * The backend's answer to the challenge is taken as the session key for the next step.
     */
    private void requestSessionKey(AuthenticationChallenge challenge) {
        accessoryOperations.authenticate(paymentAccessory, challenge, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory accessory, byte[] sessionKey) {
                completeChallenge(sessionKey);
            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                fail(error);
            }
        });
    }

    /**
     * Sends the session key back to the security module. Its answer comes back as an
     * AuthenticationChallenge and is the value the backend verifies.
     */
    private void completeChallenge(byte[] sessionKey) {
        paymentAccessory.getSecurityModule().completeAuthenticationChallenge(sessionKey, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
            @Override
            public void onOperationSuccess(Accessory accessory, AuthenticationChallenge answer) {
                verify(answer);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                fail(error);
            }
        });
    }

    /**
     * The last step. Only its success reports success, and the result is always null because the
     * listener's result type is Void.
     */
    private void verify(AuthenticationChallenge answer) {
        accessoryOperations.verifyAccessory(paymentAccessory, answer, new GenericOperationSuccessFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                Log.t(TAG, "accessory authenticated");
                listener.onOperationSuccess(AuthenticationWorkflow.this, null);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                fail(error);
            }
        });
    }

    /**
     * No retry and no cleanup: the error from whichever step failed goes to the listener
     * unchanged.
     */
    private void fail(MposError error) {
        Log.w(TAG, "accessory authentication failed: " + error);
        listener.onOperationFailure(this, error);
    }
}
