/*
 * Turns a MockConfiguration into a ProcessingOptionsContainer. createGatewayConfiguration reads
 * the configured features, workflow behaviors and allowed sources, and maps the first two onto
 * ProcessingOptions enums through the two private switches. It then writes one permission entry
 * for each payment details source. As a last step, if the US magstripe behavior ended up in the
 * container and the accessory source is magstripe, it sets the no-CVM limit as the amount on the
 * magnetic stripe and magnetic stripe fallback options for the configured scheme.
 */
package io.mpos.mock.provider;

import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;

import java.math.BigDecimal;
import java.util.EnumSet;

public class MockProcessingOptionsFactory {

    /**
     * Only QUICK_CHIP and US_MAGSTRIPE map to a behavior. Any other constant falls through to
     * null, which the caller skips.
     */
    private ProcessingOptions.AccessoryBehavior mapWorkflowBehavior(final MockConfiguration.ProcessingWorkflowBehavior workflowBehavior) {
        switch (workflowBehavior) {
            case QUICK_CHIP:
                return ProcessingOptions.AccessoryBehavior.QUICK_CHIP;
            case US_MAGSTRIPE:
                return ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
        }
        return null;
    }

    /**
     * READ_LOYALTY_CARD and OFFLINE_TRANSACTIONS map to features. Anything else yields null and is
     * left out of the container.
     */
    private ProcessingOptions.Feature mapGatewayFeature(final MockConfiguration.GatewayFeature gatewayFeature) {
        switch (gatewayFeature) {
            case READ_LOYALTY_CARD:
                return ProcessingOptions.Feature.READ_LOYALTY_CARD;
            case OFFLINE_TRANSACTIONS:
                return ProcessingOptions.Feature.OFFLINE_TRANSACTION_PROCESSING;
        }
        return null;
    }

    /**
     * Loops over every PaymentDetailsSource value, not only the allowed ones, so each source gets
     * an explicit entry. For example, an allowed set holding only MAGNETIC_STRIPE leaves that
     * source ALLOWED and every other source BLOCKED, and an empty set blocks every source.
     */
    private void applyAllowedSources(final ProcessingOptionsContainer container, final EnumSet<PaymentDetailsSource> allowedSources) {
        for (PaymentDetailsSource source : PaymentDetailsSource.values()) {
            ProcessingOptions options = new ProcessingOptions();
            options.setStatus(allowedSources.contains(source) ? ProcessingOptions.Permission.ALLOWED : ProcessingOptions.Permission.BLOCKED);

            container.putSourceOptions(source, options);
        }
    }

    public ProcessingOptionsContainer createGatewayConfiguration(final MockConfiguration mockConfigurations) {
        final EnumSet<MockConfiguration.GatewayFeature> supportedGatewayFeatures = mockConfigurations.getSupportedGatewayFeatures();
        final EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources = mockConfigurations.getGatewayProcessingOptionsAllowedSources();
        final EnumSet<MockConfiguration.ProcessingWorkflowBehavior> processingWorkflowBehaviors = mockConfigurations.getProcessingWorkflowBehaviors();
        final BigDecimal noCvmLimit = mockConfigurations.getNoCvmLimit();
        final PaymentDetailsScheme paymentDetailsScheme = mockConfigurations.getPaymentDetailsScheme();
        final MockConfiguration.PaymentAccessorySource paymentAccessorySource = mockConfigurations.getPaymentAccessorySource();

        ProcessingOptionsContainer container = new ProcessingOptionsContainer();
        for (MockConfiguration.GatewayFeature gatewayFeature : supportedGatewayFeatures) {
            ProcessingOptions.Feature feature = mapGatewayFeature(gatewayFeature);
            if (feature != null) {
                container.addFeature(feature);
            }
        }
        for (MockConfiguration.ProcessingWorkflowBehavior workflowBehavior : processingWorkflowBehaviors) {
            ProcessingOptions.AccessoryBehavior behavior = mapWorkflowBehavior(workflowBehavior);
            if (behavior != null) {
                container.addAccessoryBehavior(behavior);
            }
        }

        applyAllowedSources(container, gatewayProcessingOptionsAllowedSources);

        // This check reads the behaviors back from the container, so it has to run after the
        // behavior loop above. It applies only when the US magstripe behavior was configured and
        // mapped.
        if (container.getAccessoryBehaviors().contains(ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT)) {
            if (paymentAccessorySource == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
                container.getOptions(paymentDetailsScheme, PaymentDetailsSource.MAGNETIC_STRIPE).setAmount(noCvmLimit);
                container.getOptions(paymentDetailsScheme, PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK).setAmount(noCvmLimit);
            }
        }

        return container;
    }
}
