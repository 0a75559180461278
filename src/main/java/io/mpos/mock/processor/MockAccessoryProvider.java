/*
 * Simulates the accessory side of gateway communication without any network, answering every
 * listener with canned data taken from the mock configuration. Whitelists come from a
 * MockWhitelistMapper built on the provider, and gateway processing options from a
 * MockProcessingOptionsFactory fed the mock configuration. fetchPaymentWhitelist and
 * loadWhitelistAccessories also write those options into the shared configuration before notifying
 * their listener. Most operations first sleep for the configured short delay, either on a
 * background thread through Task.callInBackground or through Task.call. authenticate,
 * configurePayment, verifyAccessory and readData answer at once on the caller's thread. Only
 * fetchPaymentWhitelist can report failure.
 */
package io.mpos.mock.processor;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessory.update.UpdateProgress;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.mock.provider.MockProcessingOptionsFactory;
import io.mpos.mock.provider.MockWhitelistMapper;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.listeners.AccessoryKeysListener;
import io.mpos.operations.listeners.AccessoryRequirementsListener;
import io.mpos.operations.listeners.PaymentRequirementsListener;
import io.mpos.operations.listeners.PaymentWhitelistListener;
import io.mpos.operations.listeners.WhitelistListener;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Accessory operations that answer from mock settings instead of a backend, keeping the whitelist
 * mapper, options factory and configuration shared by all its calls.
 */
public class MockAccessoryProvider extends AccessoryOperations {
    /**
     * Builds the whitelist sets and tracks accessories registered through fetchPaymentWhitelist.
     */
    private MockWhitelistMapper whitelistResolver;
    private MockProcessingOptionsFactory processingOptionsFactory;
    /**
     * Mock settings read for delays, whitelist behavior and processing options; some methods read
     * the provider singleton afresh instead.
     */
    private MockConfiguration mockConfiguration;
    /**
     * Receives the processing options container whenever a whitelist load or payment whitelist
     * fetch succeeds.
     */
    private AbstractConfiguration configuration;

    public MockAccessoryProvider(Provider provider, Configuration configuration) {
        super(provider);
        whitelistResolver = new MockWhitelistMapper(provider);
        processingOptionsFactory = new MockProcessingOptionsFactory();
        mockConfiguration = MockConfigurationProvider.getInstance();
        // The cast requires the passed configuration to be an AbstractConfiguration; any other
        // type fails here with a ClassCastException.
        this.configuration = (AbstractConfiguration)configuration;
    }


    @Override
    public void fetchWhitelist(final WhitelistListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                // Unlike the other fetches, this one neither sleeps nor stores the options in the
                // configuration; it only hands them to the listener with the whitelist.
                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                Set<WhitelistAccessory> whitelistAccessories = whitelistResolver.getWhitelist(mockConfiguration.getWhitelistBehavior());
                listener.success(whitelistAccessories, processingOptionsContainer);
                return null;
            }
        });
    }

    @Override
    public void fetchPaymentWhitelist(final PaymentAccessory paymentAccessory, final PaymentWhitelistListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Reads the singleton again on each call, so changes to provisioning behavior or
                // delay made after construction take effect.
                MockConfigurationProvider mockConfigurationProvider = (MockConfigurationProvider)MockConfigurationProvider.getInstance();
                // If the sleep is interrupted, the exception ends the task before either listener
                // callback runs.
                Thread.sleep(mockConfigurationProvider.getDelayShort());
                if (mockConfigurationProvider.getGatewayProvisioningBehavior() == MockConfiguration.GatewayProvisioningBehavior.SUCCESS) {
                    // The accessory is registered with the mapper before the whitelist is built,
                    // so the set passed to the listener is computed after the registration.
                    whitelistResolver.addConnectedAccessory(paymentAccessory);
                    ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                    // Stored before the listener is called, so code reacting to success already
                    // sees the new options.
                    configuration.setProcessingOptionsContainer(processingOptionsContainer);
                    Set<WhitelistAccessory> whitelist = whitelistResolver.getWhitelist(mockConfigurationProvider.getWhitelistBehavior());
                    listener.success(paymentAccessory, whitelist);
                } else {
                    // Any provisioning behavior other than SUCCESS lands here and reports the
                    // accessory as not whitelisted.
                    listener.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
                }
                return null;
            }
        });
    }

    @Override
    public void fetchRequirements(final PaymentAccessory accessory, final AccessoryRequirementsListener listener) {
        // Task.call runs on Bolts' immediate executor, so the delay is normally spent on the
        // calling thread rather than in the background.
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                // An empty list reports that the accessory has no requirements.
                listener.success(accessory, new ArrayList<>());
                return null;
            }
        });
    }

    @Override
    public void fetchKeys(final PaymentAccessory accessory, final AccessoryKeysListener listener) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                listener.success(accessory, new AccessoryKeys());
                return null;
            }
        });
    }

    @Override
    public void fetchPaymentRequirements(final PaymentAccessory accessory, final PaymentRequirementsListener listener) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                listener.success(accessory, new ArrayList<>());
                return null;
            }
        });
    }

    @Override
    public void authenticate(PaymentAccessory accessory, AuthenticationChallenge authenticationChallenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // Succeeds synchronously with a fixed byte response, whatever the challenge holds.
        listener.onOperationSuccess(accessory, "foo".getBytes());
    }

    @Override
    public void fetchWhitelistRequirements(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                // Reports success with no whitelist requirements after the short delay.
                listener.onOperationSuccess(accessory, new ArrayList<WhitelistAccessoryRequirement>());
                return null;
            }
        });
    }

    @Override
    public void loadWhitelistAccessories(final GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                // The options are stored before the listener runs, matching the order in
                // fetchPaymentWhitelist.
                configuration.setProcessingOptionsContainer(processingOptionsContainer);
                // Passes this provider as the source of the result; the whitelist behavior is read
                // from the singleton at call time.
                listener.onOperationSuccess(MockAccessoryProvider.this, whitelistResolver.getWhitelist(MockConfigurationProvider.getInstance().getWhitelistBehavior()));
                return null;
            }
        });
    }

    @Override
    public void configurePayment(AbstractPaymentAccessory paymentAccessory,
                                 UpdateProgress updateProgress,
                                 GenericOperationSuccessFailureListener<Void, Void> listener) {
        // nothing to configure on the mock, report success right away
        listener.onOperationSuccess(null, null);
    }

    @Override
    public void sendParameters(Map<String, Object> stringObjectMap, PaymentAccessory accessory, AccessoryKeysListener listener) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(mockConfiguration.getDelayShort());
                listener.success(accessory, new AccessoryKeys());
                return null;
            }
        });
    }

    @Override
    public void verifyAccessory(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        // Verification always succeeds immediately, whatever the challenge.
        listener.onOperationSuccess(accessory, null);
    }

    @Override
    public void readData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // Returns the same fixed bytes, decoded from a constant Base64 string, for every
        // accessory.
        listener.onOperationSuccess(accessory, Helper.decodeBase64AsBytes("YW55IGNhcm5hbCBwbGVhc3=="));
    }

}
