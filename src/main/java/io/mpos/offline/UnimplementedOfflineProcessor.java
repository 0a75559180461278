/*
 * Fills the accessory-operation slot for the offline mode without doing any work: each override
 * throws an MposRuntimeException of type INTERNAL_INCONSISTENCY with the message "Not yet
 * implemented". The exception is thrown synchronously on the caller's thread, and no listener
 * passed in is ever called. The message differs from the "Not supported in the offline mode" text
 * used by the offline transaction processors, which lets a caller tell which processor rejected
 * the call.
 */
package io.mpos.offline;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.accessory.update.UpdateProgress;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.listeners.AccessoryKeysListener;
import io.mpos.operations.listeners.AccessoryRequirementsListener;
import io.mpos.operations.listeners.PaymentRequirementsListener;
import io.mpos.operations.listeners.PaymentWhitelistListener;
import io.mpos.operations.listeners.WhitelistListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accessory operations for the offline mode; none of them is supported and each one throws.
 */
public class UnimplementedOfflineProcessor extends AccessoryOperations {
    /**
     * The provider is passed only to the superclass; this class keeps no state of its own.
     */
    public UnimplementedOfflineProcessor(Provider provider) {
        super(provider);
    }

    /**
     * Whitelist loading and its requirement queries all throw here, so nothing can be fetched from
     * a whitelist while offline.
     */
    @Override
    public void fetchWhitelist(WhitelistListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void fetchPaymentWhitelist(PaymentAccessory accessory, PaymentWhitelistListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void fetchRequirements(PaymentAccessory paymentAccessory, AccessoryRequirementsListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void fetchKeys(PaymentAccessory paymentAccessory, AccessoryKeysListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void fetchPaymentRequirements(PaymentAccessory paymentAccessory, PaymentRequirementsListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * Authentication and accessory verification both throw before the challenge is read, so no
     * challenge response is ever produced.
     */
    @Override
    public void authenticate(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void fetchWhitelistRequirements(PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void loadWhitelistAccessories(GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * No configuration step runs, so the progress object is never updated.
     */
    @Override
    public void configurePayment(AbstractPaymentAccessory paymentAccessory, UpdateProgress progress, GenericOperationSuccessFailureListener<Void, Void> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void sendParameters(Map<String, Object> parameters, PaymentAccessory paymentAccessory, AccessoryKeysListener l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void verifyAccessory(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * Reading data from the accessory throws as well; the byte[] result type of the listener is
     * never delivered.
     */
    @Override
    public void readData(PaymentAccessory pa, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> l) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }
}
