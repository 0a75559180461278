/*
 * Checks whether a payment accessory needs firmware, software, configuration or security updates,
 * refreshes its offline configuration when needed, and reports the result to an
 * AccessoryUpdateListener. checkForUpdates runs startUpdateCheck, which marks the accessory
 * UPDATING and then chains callbacks. The whitelist is loaded into the configuration, the device
 * configuration is read, and proceedWithUpdateCheck matches the accessory against the whitelist
 * and builds a DefaultAccessoryUpdateRequirement. evaluateUpdateStatus fills that requirement from
 * the server's update status, the accessory's own component checks and its encryption states, and
 * the offline-configuration steps follow when offline processing is enabled. A finished check ends
 * in notifySuccess or notifyFailure, and both put the accessory back to IDLE. The fields
 * deviceChecksConfiguration and deviceConfigurationError are shared by these steps and reset at
 * each start.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import io.mpos.workflow.AccessoryOperation;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.operations.AccessoryOperations;
import io.mpos.processing.ProcessingOptions.Feature;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.workflows.OfflineConfigurationLoadWorkflow;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static io.mpos.accessories.AccessoryUpdateRequirementComponent.CONFIGURATION;
import static io.mpos.accessories.AccessoryUpdateRequirementComponent.FIRMWARE;
import static io.mpos.accessories.AccessoryUpdateRequirementComponent.SECURITY;
import static io.mpos.accessories.AccessoryUpdateRequirementComponent.SOFTWARE;
import static io.mpos.accessories.AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE;
import static io.mpos.accessories.AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED;

public class OfflineWorkflowBase extends AccessoryOperation {

    /**
     * Receives the outcome. It is replaced on every checkForUpdates call and may be null, in which
     * case results only update the accessory.
     */
    protected AccessoryUpdateListener updateListener;
    /**
     * Set only when the server's update status is neither OK nor INVALID. completeUpdateCheck uses
     * it to decide whether deviceConfigurationError fails the check.
     */
    protected boolean deviceChecksConfiguration;
    /**
     * Error from reading the device configuration in fetchConfiguration. It is recorded rather
     * than reported, so the check can continue.
     */
    protected MposError deviceConfigurationError;

    protected final AbstractConfiguration configuration;
    protected final AbstractPaymentAccessory paymentAccessory;
    protected final AbstractConfiguration offlineConfiguration;
    protected final StorageManagerApi offlineStorage;

    private final AccessoryOperations whitelistService;
    /**
     * Chooses between a background Bolts task and a direct Task.call in checkForUpdates.
     */
    private boolean runInBackground = true;
    private final OfflineConfigurationLoadWorkflow offlineConfigurationUpdater;

    public OfflineWorkflowBase( AccessoryOperations whitelistAccessoryOperation,
                                StorageManagerApi offlineStorage,
                                Configuration configuration,
                                Configuration offlineConfiguration,
                                OfflineConfigurationLoadWorkflow offlineConfigurationUpdater, AbstractPaymentAccessory paymentAccessory) {

        this.whitelistService = whitelistAccessoryOperation;
        this.offlineStorage = offlineStorage;
        // The casts throw ClassCastException unless both Configuration arguments are
        // AbstractConfiguration instances.
        this.configuration = (AbstractConfiguration)configuration;
        this.offlineConfiguration = (AbstractConfiguration)offlineConfiguration;
        this.offlineConfigurationUpdater = offlineConfigurationUpdater;
        this.paymentAccessory = paymentAccessory;
    }

    /**
     * Adds SECURITY and marks the update as required when the whitelist reports an encryption
     * status other than OK, or when an encryption kind the server requires is present on the
     * device but not READY. A non-OK server status settles the result alone and skips the per-kind
     * checks. Otherwise SRED, PIN and generic are each checked on their own. Example: a SRED state
     * that is available but not READY adds SECURITY when SRED is in the required set, and is
     * logged as up to date when it is not.
     */
    private void checkEncryption(final DefaultAccessoryUpdateRequirement updateRequirement, WhitelistAccessory whitelistAccessory) {
        EncryptionDetails encryptionDetails = paymentAccessory.getEncryptionDetails();
        Log.t("AccessoryUpdateCheckWorkflow", "encryption details generic=" + encryptionDetails.getGenericState() + " sred=" + encryptionDetails.getSredState() + " pin=" + encryptionDetails.getPinState());

        // the encryption status reported by the server is checked first
        if (whitelistAccessory != null && whitelistAccessory.getEncryptionStatus() != null &&
                !whitelistAccessory.getEncryptionStatus().equals(WhitelistAccessory.EncryptionStatus.OK)) {

            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update");
            updateRequirement.addRequiredComponent(SECURITY);
            updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
            return;
        }

        EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryption = whitelistAccessory.getRequiredEncryption();
        Log.t("AccessoryUpdateCheckWorkflow", "Required encryption from server=" +  requiredEncryption);

        // NOT_AVAILABLE means the device lacks this kind, so no requirement can come from it
        // whatever the server demands.
        if (encryptionDetails.getSredState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (encryptionDetails.getSredState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.SRED)) {
                Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (sred)");
                updateRequirement.addRequiredComponent(SECURITY);
                updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
            } else {
                Log.t("AccessoryUpdateCheckWorkflow", "Encryption (sred) is up to date.");
            }
        }

        if (encryptionDetails.getPinState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (encryptionDetails.getPinState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.PIN)) {
                Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (pin)");
                updateRequirement.addRequiredComponent(SECURITY);
                updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
            } else {
                Log.t("AccessoryUpdateCheckWorkflow", "Encryption (pin) is up to date.");
            }
        }

        if (encryptionDetails.getGenericState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (encryptionDetails.getGenericState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.GENERIC)) {
                Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (generic)");
                updateRequirement.addRequiredComponent(SECURITY);
                updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
            } else {
                Log.t("AccessoryUpdateCheckWorkflow", "Encryption (generic) is up to date.");
            }
        }
    }

    /**
     * Adds the firmware, software and configuration components that the accessory
     * reports as outdated compared to the whitelist entry.
     *
     * @param updateRequirement
     * @param whitelistAccessory
     */
    private void checkComponentUpdates(final DefaultAccessoryUpdateRequirement updateRequirement, WhitelistAccessory whitelistAccessory) {
        // A firmware update implies new software and configuration, so all three components are
        // added, and a software update likewise pulls in configuration. Each check can only raise
        // the status to required and never lowers it.
        if (paymentAccessory.firmwareUpdateRequired(whitelistAccessory)) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required firmware update");
            updateRequirement.addRequiredComponent(FIRMWARE);
            updateRequirement.addRequiredComponent(SOFTWARE);
            updateRequirement.addRequiredComponent(CONFIGURATION);
            updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "firmware is up to date");
        }

        if (paymentAccessory.softwareUpdateRequired(whitelistAccessory)) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required software update");
            updateRequirement.addRequiredComponent(SOFTWARE);
            updateRequirement.addRequiredComponent(CONFIGURATION);
            updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "software is up to date");
        }

        if (paymentAccessory.configurationUpdateRequired(whitelistAccessory)) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required configuration update");
            updateRequirement.addRequiredComponent(CONFIGURATION);
            updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "config is up to date");
        }
    }

    private void fetchWhitelistAccessories() {
        whitelistService.loadWhitelistAccessories(new GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>>() {
            @Override
            public void onOperationFailure(AccessoryOperations accessoryOperations, MposError mposError) {
                notifyFailure(mposError);
            }

            @Override
            public void onOperationSuccess(AccessoryOperations accessoryOperations, Set<WhitelistAccessory> whitelistAccessories) {
                // The whitelist must be stored before fetchConfiguration runs, because
                // proceedWithUpdateCheck looks the accessory up in this configuration.
                configuration.setWhitelistAccessories(whitelistAccessories);
                fetchConfiguration();
            }
        });
    }

    /**
     * A configuration already held in memory is downloaded again only when the status is no longer
     * NO_UPDATE_AVAILABLE, meaning evaluateUpdateStatus found something to update. A configuration
     * not yet held is read from storage first.
     */
    private void checkOfflineConfiguration(final DefaultAccessoryUpdateRequirement updateRequirement, final WhitelistAccessory whitelistAccessory) {
        Log.d("AccessoryUpdateCheckWorkflow", "evaluating offline configuration");

        if (!offlineConfiguration.isConfigured()) {
            loadOfflineConfiguration(updateRequirement, whitelistAccessory);
        } else {
            if (updateRequirement.getUpdateRequirementStatus() == NO_UPDATE_AVAILABLE) {
                Log.t("AccessoryUpdateCheckWorkflow", "offline configuration is up to date");
                completeUpdateCheck(updateRequirement, whitelistAccessory);
            } else {
                updateOfflineConfiguration(updateRequirement, whitelistAccessory);
            }
        }
    }

    /**
     * Without storage the check completes with no offline configuration. A failed storage read is
     * treated as an outdated configuration and triggers a download. A successful read is copied
     * into offlineConfiguration and then follows the same status rule as
     * checkOfflineConfiguration.
     */
    private void loadOfflineConfiguration(final DefaultAccessoryUpdateRequirement updateRequirement, final WhitelistAccessory whitelistAccessory) {
        Log.d("AccessoryUpdateCheckWorkflow", "loading offline configuration from storage");
        if (offlineStorage.isAvailable()) {
            offlineStorage.getConfigurationStorage().getConfiguration(new Callback<Configuration>() {
                @Override
                public void onSuccess(Configuration object) {
                    offlineConfiguration.setWith(object);

                    if (updateRequirement.getUpdateRequirementStatus() == NO_UPDATE_AVAILABLE) {
                        Log.t("AccessoryUpdateCheckWorkflow", "offline configuration is up to date");
                        completeUpdateCheck(updateRequirement, whitelistAccessory);
                    } else {
                        Log.t("AccessoryUpdateCheckWorkflow", "check resulted in offline configuration update");
                        updateOfflineConfiguration(updateRequirement, whitelistAccessory);
                    }
                }

                @Override
                public void onFailure(MposError mposError) {
                    Log.t("AccessoryUpdateCheckWorkflow", "offline configuration not present. check resulted in offline configuration update");
                    updateOfflineConfiguration(updateRequirement, whitelistAccessory);
                }
            });
        } else {
            Log.i("AccessoryUpdateCheckWorkflow", "Storage unavailable. Not downloading/updating offline config");
            completeUpdateCheck(updateRequirement, whitelistAccessory);
        }
    }

    /**
     * The download result never changes the outcome: success and failure both go on to
     * completeUpdateCheck with the same requirement.
     */
    private void updateOfflineConfiguration(final DefaultAccessoryUpdateRequirement updateRequirement, final WhitelistAccessory whitelistAccessory) {
        Log.t("AccessoryUpdateCheckWorkflow", "check resulted in offline configuration update");
        offlineConfigurationUpdater.load(new Callback<Configuration>() {
            @Override
            public void onSuccess(Configuration object) {
                Log.t("AccessoryUpdateCheckWorkflow", "offline configuration updated");
                completeUpdateCheck(updateRequirement, whitelistAccessory);
            }

            @Override
            public void onFailure(MposError mposError) {
                Log.t("AccessoryUpdateCheckWorkflow", "offline configuration update failed");
                completeUpdateCheck(updateRequirement, whitelistAccessory);
            }
        });
    }

    /**
     * deviceChecksConfiguration is true only after evaluateUpdateStatus took its fallback branch.
     * With a server status of OK or INVALID, a failed device configuration read is therefore
     * ignored and success is reported.
     */
    private void completeUpdateCheck(DefaultAccessoryUpdateRequirement updateRequirement, WhitelistAccessory whitelistAccessory) {
        // a failed configuration read only matters when the device checks its configuration itself
        if (this.deviceChecksConfiguration && deviceConfigurationError != null) {
            notifyFailure(deviceConfigurationError);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "update requirements=" + updateRequirement);
            notifySuccess(whitelistAccessory, updateRequirement);
        }
    }

    protected void startUpdateCheck() {
        // Reset on each run so that a reused instance does not carry an error or flag from an
        // earlier check into this one.
        deviceConfigurationError = null;
        deviceChecksConfiguration = false;
        // Marked UPDATING here. notifySuccess and notifyFailure both set IDLE again.
        paymentAccessory.propagateAccessoryState( AccessoryState.UPDATING);

        fetchWhitelistAccessories();
    }

    protected void notifyFailure(MposError mposError) {
        // The state returns to IDLE before the listener runs, so the listener sees the accessory
        // idle.
        paymentAccessory.propagateAccessoryState( AccessoryState.IDLE);

        if( updateListener != null){
            updateListener.onAccessoryCheckUpdateFailure( this.paymentAccessory, mposError );
        }
    }

    /**
     * Starts the check and returns. The outcome arrives through updateListener, which replaces any
     * listener from an earlier call.
     */
    public void checkForUpdates(AccessoryUpdateListener updateListener ) {
        Log.t("AccessoryUpdateCheckWorkflow","start");

        this.updateListener = updateListener;

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                startUpdateCheck();
                return null;
            }
        };
        if( !runInBackground ){
            Task.call( callable );
        } else{
            Task<Void> task = Task.callInBackground(callable);
            // The continuation observes only the task itself, which ends once startUpdateCheck
            // returns. A throw or cancellation at that stage is wrapped in a DefaultMposError and
            // reported through notifyFailure.
            task.continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) {
                    if( task.isCancelled() || task.isFaulted() ){
                        notifyFailure( new DefaultMposError(task.getError()));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * An OK status leaves the requirement empty, and INVALID copies the components the accessory
     * reports. Any other status lets the accessory compare itself with the whitelist entry.
     * Encryption is checked after each of these, so an OK status can still end up requiring
     * SECURITY.
     */
    protected void evaluateUpdateStatus(DefaultAccessoryUpdateRequirement updateRequirement, WhitelistAccessory whitelistAccessory) {
        if (WhitelistAccessory.UpdateStatus.OK == whitelistAccessory.getUpdateStatus()) {
            Log.t("AccessoryUpdateCheckWorkflow", "response from server indicated that we don't need to update");
            updateRequirement.setAccessoryUpdateRequirementStatus(NO_UPDATE_AVAILABLE);
        } else if (WhitelistAccessory.UpdateStatus.INVALID == whitelistAccessory.getUpdateStatus()) {
            Log.t("AccessoryUpdateCheckWorkflow", "response from server indicated that we have to update - device says to update the following components: " + paymentAccessory.getComponentsToUpdate());
            updateRequirement.setAccessoryUpdateRequirementStatus(UPDATE_AVAILABLE_AND_REQUIRED);
            for (AccessoryUpdateRequirementComponent component : paymentAccessory.getComponentsToUpdate()) {
                updateRequirement.addRequiredComponent(component);
            }
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "device checks configuration itself");
            deviceChecksConfiguration = true;
            // With a recorded device configuration error, the component and encryption checks are
            // skipped. completeUpdateCheck will report that error as a failure now that
            // deviceChecksConfiguration is set.
            if (deviceConfigurationError != null) {
                return;
            }
            checkComponentUpdates(updateRequirement, whitelistAccessory);
        }

        checkEncryption(updateRequirement, whitelistAccessory);
    }

    protected void notifySuccess(WhitelistAccessory whitelistAccessory, DefaultAccessoryUpdateRequirement updateRequirement) {
        // set from the fetched whitelist
        getProfiler().setAccessoryIdentifier(whitelistAccessory.getIdentifier());
        // The whitelist entry and requirement are stored on the accessory before it turns IDLE and
        // before the listener is called.
        paymentAccessory.setWhitelistAccessory(whitelistAccessory);

        paymentAccessory.setUpdateRequirement(updateRequirement);
        paymentAccessory.propagateAccessoryState( AccessoryState.IDLE);
        if( updateListener != null){
            updateListener.onAccessoryCheckUpdateSuccess( this.paymentAccessory, updateRequirement );
        }
    }

    protected void fetchConfiguration() {
        this.paymentAccessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
            @Override
            public void success(Accessory selectedAccessory, Set<ConfigurationItem> configuration) {
                // Stores the configuration items read from the device on the accessory before the
                // check continues.
                paymentAccessory.setCurrentConfiguration(configuration);
                proceedWithUpdateCheck();
            }

            @Override
            public void failure(Accessory selectedAccessory, MposError mposError) {
                // The error is kept rather than reported, and the check continues.
                // completeUpdateCheck decides later whether it counts.
                deviceConfigurationError = mposError;
                proceedWithUpdateCheck();
            }
        });
    }

    protected void proceedWithUpdateCheck() {
        // The pair carries either the matching whitelist entries or an error. An error ends the
        // check before any requirement is built.
        Pair<Set<WhitelistAccessory>, MposError> result = configuration.getWhitelistAccessoryForAccessory(paymentAccessory);
        if (result.getSecond() != null) {
            notifyFailure( result.getSecond());
            return;
        }

        // Only the first entry that the set's iterator yields is used.
        WhitelistAccessory whitelistAccessory = result.getFirst().iterator().next();
        getProfiler().setAccessoryIdentifier( whitelistAccessory.getIdentifier() );

        // The requirement starts with no update and no components. The later checks can only add
        // components and raise the status.
        DefaultAccessoryUpdateRequirement updateRequirement = new DefaultAccessoryUpdateRequirement(
                AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE,
                EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));

        // With the update check disabled locally, the empty requirement is reported as success at
        // once. This skips the evaluation, the offline configuration and the device-configuration
        // error check.
        if (!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
            Log.t("AccessoryUpdateCheckWorkflow", "Skipping update check.");
            notifySuccess(whitelistAccessory, updateRequirement);
        } else {
            evaluateUpdateStatus(updateRequirement, whitelistAccessory);

            // The offline configuration is considered only when the processing options support
            // offline transactions.
            if (this.configuration.getProcessingOptionsContainer()
                    .supportsFeature(Feature.OFFLINE_TRANSACTION_PROCESSING)) {
                Log.i("AccessoryUpdateCheckWorkflow", "offline transactions are enabled. evaluating offline configuration");
                checkOfflineConfiguration(updateRequirement, whitelistAccessory);
            } else {
                Log.i("AccessoryUpdateCheckWorkflow", "offline transactions are not enabled. completing update check");
                completeUpdateCheck(updateRequirement, whitelistAccessory);
            }
        }
    }

}
