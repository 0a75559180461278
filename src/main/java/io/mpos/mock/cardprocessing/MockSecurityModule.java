/*
 * Simulates the accessory's encryption and authentication so that each security step succeeds at
 * once. activateEncryption clears the SECURITY entry from the shared mock configuration's update
 * requirements and reports success on a background task. The other methods call their listener
 * synchronously with the accessory's current encryption details, an empty map or a new empty
 * challenge. Methods reading encryption details need the accessory to be an
 * AbstractPaymentAccessory.
 */
package io.mpos.mock.cardprocessing;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

import java.util.Collections;
import java.util.concurrent.Callable;

public class MockSecurityModule extends AbstractSecurityModule {

    public MockSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void activateEncryption(AccessoryKeys paramKeys, final EncryptionActivateListener listener) {
        MockConfiguration configuration = MockConfigurationProvider.getInstance();

        // Removed before the callback is scheduled, so once activation is requested, the shared
        // configuration no longer lists SECURITY as needing an update; the keys passed in are not
        // inspected.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SECURITY);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The false flag is the same on every call. If the accessory is not an
                // AbstractPaymentAccessory, the cast throws inside the task and the listener is
                // not called.
                listener.success(mAccessory, ((AbstractPaymentAccessory) mAccessory).getEncryptionDetails(), false);
                return null;
            }
        });
    }

    @Override
    public void completeAuthenticationChallenge(byte[] response, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener) {
        // The response bytes are ignored; every challenge completes with a fresh, empty
        // AuthenticationChallenge.
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }

    @Override
    public void getEncryptionStatus(EncryptionGetStatusListener listener) {
        listener.success(mAccessory, ((AbstractPaymentAccessory)mAccessory).getEncryptionDetails());
    }

    @Override
    public void initializeEncryption(EncryptionInitializeListener listener) {
        // Initialization reports no parameters: the map is empty and immutable.
        listener.success(mAccessory, Collections.<String,Object>emptyMap());
    }

    @Override
    public void startAuthenticationChallenge(byte[] params, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener) {
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }

}
