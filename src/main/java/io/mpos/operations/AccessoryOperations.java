/*
 * Declares the accessory side of the provider calls: fetching whitelists, requirements and keys,
 * authenticating and verifying a payment accessory, configuring it, sending parameters to it and
 * reading data from it. Every method is void, so each result comes back only through the listener
 * that is passed in. The Provider given to the constructor is stored by ProviderOperations for
 * subclasses to use.
 */
package io.mpos.operations;

import io.mpos.accessory.update.UpdateProgress;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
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

public abstract class AccessoryOperations extends ProviderOperations {
    public AccessoryOperations(Provider provider) {
        super(provider);
    }

    public abstract void fetchWhitelist(WhitelistListener listener);

    public abstract void fetchPaymentWhitelist(PaymentAccessory accessory, PaymentWhitelistListener listener);
    /**
     * fetchRequirements, fetchPaymentRequirements and fetchWhitelistRequirements all yield a list
     * of WhitelistAccessoryRequirement. They differ in their listener: the first reports a plain
     * Accessory, the second a PaymentAccessory, and the third uses the generic success/failure
     * listener.
     */
    public abstract void fetchRequirements(PaymentAccessory accessory, AccessoryRequirementsListener listener);
    public abstract void fetchKeys(PaymentAccessory paymentAccessory, AccessoryKeysListener listener);

    public abstract void fetchPaymentRequirements(PaymentAccessory paymentAccessory, PaymentRequirementsListener listener);

    /**
     * authenticate and readData share one listener shape, whose success carries the
     * PaymentAccessory and a byte array.
     */
    public abstract void authenticate(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);
    public abstract void fetchWhitelistRequirements(PaymentAccessory mPaymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener);

    /**
     * The listener's source type here is AccessoryOperations itself, because this call takes no
     * accessory.
     */
    public abstract void loadWhitelistAccessories(GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> listener);
    /**
     * Takes AbstractPaymentAccessory rather than PaymentAccessory, and its listener carries no
     * values (Void, Void).
     */
    public abstract void configurePayment(AbstractPaymentAccessory mPaymentAccessory, UpdateProgress updateProgress, GenericOperationSuccessFailureListener<Void, Void> listener);
    /**
     * Reuses AccessoryKeysListener, so a successful send delivers AccessoryKeys.
     */
    public abstract void sendParameters(Map<String, Object> data, PaymentAccessory paymentAccessory, AccessoryKeysListener listener);

    public abstract void verifyAccessory(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener);

    public abstract void readData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);
}
