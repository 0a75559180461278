/*
 * Each method builds a new workflow from its arguments and keeps no state. The update path uses
 * three of them: an update check from createAccessoryUpdateWorkflow or
 * createOfflineAccessoryUpdateWorkflow, passed into createStateUpdateWorkflow, with
 * createAuthenticationWorkflow for accessories that need authentication.
 */
package io.mpos.internal.workflows;

import io.mpos.accessory.update.AccessoryStateUpdateWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.OfflineWorkflowBase;
import io.mpos.internal.workflows.accessory.AuthenticationWorkflow;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.workflows.OfflineConfigurationLoadWorkflow;
import io.mpos.workflows.OfflineUpdateCheckWorkflow;

import java.util.Locale;

/**
 * Creates the accessory workflows the provider runs; a replacement factory can be set on the
 * provider to change them.
 */
public class WorkflowFactory {

    /**
     * Returns a new workflow bound to the given accessory; nothing is cached between calls.
     */
    public AccessoryStateUpdateWorkflow createAccessoryStateWorkflow(AbstractPaymentAccessory paymentAccessory) {
        return new AccessoryStateUpdateWorkflow(paymentAccessory);
    }

    /**
     * The workflow does nothing until its start is called with a listener.
     */
    public AuthenticationWorkflow createAuthenticationWorkflow(AccessoryOperations accessoryOperations, AbstractPaymentAccessory paymentAccessory) {
        return new AuthenticationWorkflow(accessoryOperations, paymentAccessory);
    }

    /**
     * The update check of an online configuration; it reloads the offline configuration through
     * the transaction and accessory operations as part of the check.
     */
    public OfflineWorkflowBase createAccessoryUpdateWorkflow(AccessoryOperations accessoryOperations, TransactionOperations transactionOperations,
                                                             StorageManagerApi storageManager, Configuration onlineConfiguration,
                                                             Configuration offlineConfiguration, Locale locale, AbstractPaymentAccessory paymentAccessory) {
        // A fresh loader is built on every call over the offline configuration, and it uses the
        // same storage manager and operations as the workflow it is handed to.
        OfflineConfigurationLoadWorkflow configurationLoader = new OfflineConfigurationLoadWorkflow(offlineConfiguration, storageManager, locale,
                transactionOperations, accessoryOperations);
        // The workflow receives both configurations and the loader; the online configuration is
        // the one the check is made against.
        return new OfflineWorkflowBase(accessoryOperations, storageManager, onlineConfiguration, offlineConfiguration, configurationLoader, paymentAccessory);
    }

    /**
     * Needs only a configuration and the accessory. It returns the OfflineUpdateCheckWorkflow
     * subtype as the base type, so the result fits the updateCheckWorkflow parameter of
     * createStateUpdateWorkflow.
     */
    public OfflineWorkflowBase createOfflineAccessoryUpdateWorkflow(Configuration configuration, AbstractPaymentAccessory paymentAccessory) {
        return new OfflineUpdateCheckWorkflow(configuration, paymentAccessory);
    }

    /**
     * The update itself; it runs the given update check first when the accessory has no update
     * requirement yet.
     */
    public AccessoryUpdateWorkflow createStateUpdateWorkflow(AccessoryOperations accessoryOperations, Configuration configuration, WhitelistCache whitelistCache,
                                                             ProviderOptions providerOptions, AbstractPaymentAccessory paymentAccessory,
                                                             OfflineWorkflowBase updateCheckWorkflow) {
        // All arguments are passed through unchanged, including the update check built by one of
        // the two methods above.
        return new AccessoryUpdateWorkflow(accessoryOperations, configuration, whitelistCache, providerOptions, paymentAccessory, updateCheckWorkflow);
    }
}
