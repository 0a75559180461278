/*
 * Drives a step-by-step update of a payment accessory. It handles firmware, then software, then
 * encryption keys, then configuration, and runs each step only when the accessory's update
 * requirement lists that component. After that it reads the configuration back, passes an
 * UpdateProgress to operations.configurePayment and reloads the whitelist. Each step is
 * asynchronous and starts the next one from its success callback, while a failure ends the run
 * through finishWithFailure. When an upload says the accessory will reboot, the chain stops and
 * starts again from beginWorkflow once the event bus delivers a CONNECTED event; finished
 * components have been removed from the requirement by then, so they are skipped. startUpdate must
 * run first to create the shared progress object, which survives these restarts.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import com.squareup.otto.Subscribe;

import io.mpos.workflow.AccessoryOperation;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.listeners.AccessoryKeysListener;
import io.mpos.operations.listeners.AccessoryRequirementsListener;
import io.mpos.operations.listeners.PaymentRequirementsListener;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccessoryUpdateWorkflow extends AccessoryOperation {

    /**
     * Backend calls used by the steps: requirement lists, keys, payment configuration and the
     * whitelist reload.
     */
    private final AccessoryOperations operations;
    /**
     * Used only when the accessory has no update requirement yet, to fetch one before the firmware
     * step.
     */
    private final OfflineWorkflowBase offlineWorkflowBase;
    /**
     * The accessory being updated; its update requirement decides which steps run and loses a
     * component as each step succeeds.
     */
    private final AbstractPaymentAccessory accessory;
    private final Configuration configuration;
    /**
     * Together with providerOptions, this lets refreshWhitelist drop the cached whitelist for the
     * current merchant.
     */
    private final WhitelistCache whitelistCache;
    private final ProviderOptions providerOptions;

    /**
     * Gets the final outcome from either finish method; null is allowed, and then nothing is
     * notified.
     */
    public AccessoryUpdateListener listener;

    /**
     * Created fresh by startUpdate and kept across reboot restarts, so ready flags and firmware
     * items set before a reboot still reach notifyServerUpdated. While it is null, before
     * startUpdate, continueAfterDisconnect ignores connection events.
     */
    private UpdateProgress progress;

    /**
     * Set to true only by completeSuccessfully and reset by every beginWorkflow; while true,
     * CONNECTED events do not restart the chain.
     */
    private boolean done;
    /**
     * Set by startUpdate; both finish methods log the milliseconds elapsed since this moment.
     */
    private long startTime;

    /**
     * Set when a firmware, software or key step reports that the accessory will reboot; the chain
     * then waits for a CONNECTED event instead of going on.
     */
    private boolean rebootRequired;


    /**
     * When true, beginWorkflow runs on a background task, and an exception thrown there is
     * reported as a failure.
     */
    private boolean runInBackground = true;

    public AccessoryUpdateWorkflow(
            AccessoryOperations operations,
            Configuration configuration,
            WhitelistCache whitelistCache,
            ProviderOptions providerOptions,
            AbstractPaymentAccessory accessory,
            OfflineWorkflowBase offlineWorkflowBase) {
        this.accessory = accessory;
        this.operations = operations;
        this.configuration = configuration;
        this.whitelistCache = whitelistCache;
        this.providerOptions = providerOptions;
        this.offlineWorkflowBase = offlineWorkflowBase;
        // Registering here means connection events arrive from construction on. They are ignored
        // until startUpdate sets progress, and they stop once either finish method unregisters.
        BusProvider.getInstance().register(this);
    }

    /**
     * Replaces the set's items with one ConfigurationItem per requirement, in list order. The
     * signature is converted to a String when present and left null otherwise. For example, two
     * requirements give a two-element array, and an empty list gives an empty array rather than
     * null.
     */
    private void applyRequirements(RequirementSet requirementSet, List<WhitelistAccessoryRequirement> requirements) {
        ConfigurationItem[] items = new ConfigurationItem[requirements.size()];
        int index = 0;
        for (WhitelistAccessoryRequirement requirement : requirements) {
            items[index] = new ConfigurationItem(
                    requirement.getName(),
                    requirement.getVersion(),
                    requirement.getSha256(),
                    requirement.getSignature() != null ? new String(requirement.getSignature()) : null);
            index++;
        }
        requirementSet.setItems(items);
    }

    /**
     * Each of GENERIC, PIN and SRED is added only when its state is READY, so if none is ready the
     * requirement gets an empty set, not null.
     */
    private void applyEncryptionFeatures(EncryptionRequirement encryptionRequirement, EncryptionDetails encryptionDetails) {
        EnumSet<EncryptionRequirement.EncryptionFeature> features = EnumSet.noneOf(EncryptionRequirement.EncryptionFeature.class);
        if (encryptionDetails.getGenericState() == EncryptionDetailsState.READY) {
            features.add(EncryptionRequirement.EncryptionFeature.GENERIC);
        }
        if (encryptionDetails.getPinState() == EncryptionDetailsState.READY) {
            features.add(EncryptionRequirement.EncryptionFeature.PIN);
        }
        if (encryptionDetails.getSredState() == EncryptionDetailsState.READY) {
            features.add(EncryptionRequirement.EncryptionFeature.SRED);
        }
        encryptionRequirement.setFeatures(features);
    }

    /**
     * Common end of both key strategies. On success SECURITY is removed from the update
     * requirement, so a restart after a reboot skips key injection; without a reboot the chain
     * moves to the configuration step.
     */
    private void injectKeys(AccessoryKeys keys) {
        Log.t("AccessoryUpdateWorkflow",  "injecting keys=" + keys);
        accessory.getSecurityModule().activateEncryption(keys, new EncryptionActivateListener() {
            @Override
            public void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean rebootRequired) {
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                progress.getEncryption().setReady(true);
                if (rebootRequired) {
                    AccessoryUpdateWorkflow.this.rebootRequired = true;
                } else {
                    updateConfigurationIfRequired();
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * On success FIRMWARE is dropped from the requirement and the firmware progress records the
     * requirements handed back by the callback; notifyServerUpdated may later replace them with
     * the whitelist's required firmware. A reboot pauses the chain until reconnect; otherwise the
     * software step follows.
     */
    private void uploadFirmware(final List<WhitelistAccessoryRequirement> requirements) {
        Log.t("AccessoryUpdateWorkflow",  "uploading firmware");
        accessory.getSystemModule().setFirmware(requirements, new SystemSetSoftwareListener() {
            @Override
            public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements, boolean rebootRequired) {
                Log.t("AccessoryUpdateWorkflow",  "uploading firmware done");
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
                progress.getFirmware().setReady(true);
                // items for the uploaded firmware
                applyRequirements(progress.getFirmware(), requirements);
                if (rebootRequired) {
                    AccessoryUpdateWorkflow.this.rebootRequired = true;
                } else {
                    updateSoftwareIfRequired();
                }

            }

            @Override
            public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements, MposError error) {
                Log.t("AccessoryUpdateWorkflow", "uploading firmware failed");
                finishWithFailure(error);
            }
        });
    }

    /**
     * Used by the KEY_GENERATION path: the parameters produced by initializeEncryption are sent to
     * the backend, and the keys it returns are injected.
     */
    private void requestKeysForParameters(final Map<String, Object> parameters) {

        operations.sendParameters(parameters, accessory, new AccessoryKeysListener() {

            @Override
            public void success(Accessory accessory, AccessoryKeys keys) {
                injectKeys(keys);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * Entry point for the first run and for every restart after a reboot. It marks the accessory
     * as UPDATING again and clears done, then starts at the firmware step, where steps whose
     * component was already removed are skipped.
     */
    private void beginWorkflow() {
        Log.t("AccessoryUpdateWorkflow", "start");
        accessory.propagateAccessoryState(AccessoryState.UPDATING);
        done = false;


        // The affects checks below need a requirement, so one is fetched first.
        // updateFirmwareIfRequired then reads the requirement from the accessory again and does
        // not use the updateRequirement passed to the callback.
        if (accessory.getUpdateRequirement() == null) {
            Log.t("AccessoryUpdateWorkflow", "getting update requirements before continuing update");
            offlineWorkflowBase.checkForUpdates(new AccessoryUpdateListener() {
                // Only the two check-update callbacks act here; the update success and failure
                // callbacks are left empty.
                @Override
                public void onAccessoryUpdateSuccess(Accessory accessory) {

                }

                @Override
                public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {

                }

                @Override
                public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement updateRequirement) {
                    Log.t("AccessoryUpdateWorkflow", "got update requirements");
                    updateFirmwareIfRequired();
                }

                @Override
                public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
                    finishWithFailure(error);
                }
            });

        } else {
            updateFirmwareIfRequired();
        }

    }

    /**
     * Same pattern as firmware: SOFTWARE is removed and marked ready on success, but no items are
     * recorded, so notifyServerUpdated fills in the software items itself. Without a reboot the
     * key step follows.
     */
    private void uploadSoftware(final List<WhitelistAccessoryRequirement> requirement) {
        Log.t("AccessoryUpdateWorkflow",  "uploading software");

        accessory.getSystemModule().setSoftware(requirement, new SystemSetSoftwareListener() {
            @Override
            public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements, boolean rebootRequired) {
                Log.t("AccessoryUpdateWorkflow",  "uploading software done");
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
                progress.getSoftware().setReady(true);
                if (rebootRequired) {
                    AccessoryUpdateWorkflow.this.rebootRequired = true;
                } else {
                    updateKeysIfRequired();
                }

            }

            @Override
            public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> items, MposError error) {
                finishWithFailure(error);
            }
        });

    }

    /**
     * Resume hook for reboots. It ignores events before startUpdate (progress null) or after
     * success (done), and the accessory's own state must also be CONNECTED. Restarting from
     * beginWorkflow rather than from the interrupted step works because each finished step removed
     * its component from the requirement.
     */
    private void continueAfterDisconnect() {
        Log.t("AccessoryUpdateWorkflow",  "continueAfterDisconnect : done?" + done + " connection state accessory=" + accessory.getConnectionState() + "requirement=" + accessory.getUpdateRequirement());
        if (done || progress == null) {
            return;
        }
        if (accessory.getConnectionState() != AccessoryConnectionState.CONNECTED) {
            return;
        }
        // restart the update once the accessory is connected again
        beginWorkflow();
    }

    /**
     * Unlike the other uploads, a reboot here only returns and does not set rebootRequired; the
     * chain still resumes on the next CONNECTED event. Without a reboot, the configuration is read
     * back.
     */
    private void uploadConfiguration(final List<WhitelistAccessoryRequirement> configurationItems) {
        Log.t("AccessoryUpdateWorkflow",  "uploading config");
        accessory.getSystemModule().setConfiguration(configurationItems, new SystemSetConfigurationListener() {
            @Override
            public void success(Accessory accessory, List<WhitelistAccessoryRequirement> list, boolean rebootRequired) {
                Log.t("AccessoryUpdateWorkflow",  "uploading config done");
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
                progress.getConfiguration().setReady(true);
                if (rebootRequired) {
                    //wait for the accessory to connect
                    return;
                }
                downloadConfiguration();
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * Every IfRequired step has the same shape. If the requirement does not list its component, it
     * moves on to the next step; otherwise it shows a prompt and, only when the prompt succeeds,
     * fetches requirements and uploads them. A failed prompt ends the whole run.
     */
    private void updateFirmwareIfRequired() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.FIRMWARE)) {
            updateSoftwareIfRequired();
            return;
        }
        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                fetchFirmwareRequirements();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE_FIRMWARE_UPDATE);

    }

    /**
     * Firmware requirements come from the whitelist requirements call, and the list goes unchanged
     * to uploadFirmware.
     */
    private void fetchFirmwareRequirements() {
        operations.fetchWhitelistRequirements(accessory, new GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>>() {
            @Override
            public void onOperationSuccess(PaymentAccessory source, List<WhitelistAccessoryRequirement> requirements) {
                uploadFirmware(requirements);
            }

            @Override
            public void onOperationFailure(PaymentAccessory source, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    private void updateSoftwareIfRequired() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SOFTWARE)) {
            Log.d("AccessoryUpdateWorkflow", "no software update required.");
            updateKeysIfRequired();
            return;
        }

        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                fetchSoftwareRequirements();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE);
    }

    /**
     * Software requirements come from the payment requirements call and go unchanged to
     * uploadSoftware.
     */
    private void fetchSoftwareRequirements() {
        operations.fetchPaymentRequirements(accessory, new PaymentRequirementsListener() {
            @Override
            public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements) {
                uploadSoftware(requirements);
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * The prompt is shown before the strategy is chosen, so even an accessory whose strategy is
     * NOT_SUPPORTED shows the key-injection prompt before failing.
     */
    private void updateKeysIfRequired() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SECURITY)) {
            Log.d("AccessoryUpdateWorkflow", "no key update required.");
            updateConfigurationIfRequired();
            return;
        }

        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                injectKeysByStrategy();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE_KEY_INJECTION);

    }
    /**
     * The NOT_SUPPORTED case ends the run through finishWithFailure. Any strategy value not
     * listed does nothing, which leaves the workflow waiting.
     */
    private void injectKeysByStrategy() {
        // Both working strategies end in injectKeys. KEY_GENERATION first has the accessory
        // produce parameters and exchanges them for keys at the backend, while KEY_LOADING fetches
        // ready keys directly.
        switch (accessory.getEncryptionKeyInjectionStrategy()) {
            case KEY_GENERATION:
                generateEncryptionKeys();
                break;
            case KEY_LOADING:
                loadEncryptionKeys();
                break;
            case NOT_SUPPORTED:
                finishWithFailure(new DefaultMposError(new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "This accessory does not support key injection")));
                break;
        }
    }

    private void generateEncryptionKeys() {
        accessory.getSecurityModule().initializeEncryption(new EncryptionInitializeListener() {
            @Override
            public void success(Accessory accessory, Map<String, Object> parameters) {
                requestKeysForParameters(parameters);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    private void loadEncryptionKeys() {
        operations.fetchKeys(accessory, new AccessoryKeysListener() {
            @Override
            public void success(Accessory accessory, AccessoryKeys keys) {
                injectKeys(keys);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * Even when no configuration update is needed, the configuration is still read back, so the
     * configuration items sent later come from the accessory itself.
     */
    private void updateConfigurationIfRequired() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.CONFIGURATION)) {
            Log.d("AccessoryUpdateWorkflow", "no configuration update required");
            downloadConfiguration();

            return;
        }
        // show the update config prompt, then fetch the config requirements
        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                fetchConfigurationRequirements();
            }
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE);
    }

    /**
     * Configuration requirements come from the generic requirements call and go unchanged to
     * uploadConfiguration.
     */
    private void fetchConfigurationRequirements() {
        operations.fetchRequirements(accessory, new AccessoryRequirementsListener() {
            @Override
            public void success(Accessory accessory, final List<WhitelistAccessoryRequirement> requirements) {
                uploadConfiguration(requirements);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * The downloaded set is stored on the accessory and copied into the configuration progress as
     * an array, in the set's iteration order.
     */
    private void downloadConfiguration() {
        Log.t("AccessoryUpdateWorkflow",  "downloading config");
        accessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
            @Override
            public void success(Accessory accessory, Set<ConfigurationItem> items) {
                Log.t("AccessoryUpdateWorkflow",  "downloading config done");
                AccessoryUpdateWorkflow.this.accessory.setCurrentConfiguration(items);
                progress.getConfiguration().setItems(items.toArray(new ConfigurationItem[items.size()]));
                showUpdatingDevicePrompt();
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * Last prompt before reporting; the server is notified only after the UPDATING_DEVICE prompt
     * succeeds.
     */
    private void showUpdatingDevicePrompt() {
        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                notifyServerUpdated();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                finishWithFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE);
    }

    /**
     * Fills in the progress and sends it with configurePayment. A missing whitelist entry ends the
     * run with ACCESSORY_NOT_WHITELISTED before anything is sent.
     */
    private void notifyServerUpdated() {
        Log.d("AccessoryUpdateWorkflow", "Notify the server that we updated");
        final WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            finishWithFailure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
            return;
        }

        // fall back to the versions reported by the accessory when nothing was uploaded
        if (progress.getFirmware().getItems() == null) {
            // Firmware items are still null only if no firmware was uploaded during this update,
            // including before a reboot, since progress survives restarts. For example, a
            // software-only update reaches here with null firmware items and sends a single item
            // named firmware carrying the accessory's OS version.
            ConfigurationItem[] items = new ConfigurationItem[1];
            items[0] = new ConfigurationItem("firmware", accessory.getAccessoryDetails().getOsVersion(), null, null);
            progress.getFirmware().setItems(items);

        }
        // uploadSoftware does not record items, so this branch supplies the software version
        // reported by the accessory.
        if (progress.getSoftware().getItems() == null) {
            ConfigurationItem[] items = new ConfigurationItem[1];
            items[0] = new ConfigurationItem("software", accessory.getAccessoryDetails().getSoftwareVersion(), null, null);
            progress.getSoftware().setItems(items);

        }

        // Whitelist data is applied after the fallbacks, so a non-null required list replaces both
        // uploaded and fallback items, while a null list leaves them as they are.
        progress.getSoftware().setName(whitelistAccessory.getSoftwareVersion());
        if (whitelistAccessory.getRequiredSoftware() != null) {
            applyRequirements(progress.getSoftware(), whitelistAccessory.getRequiredSoftware());
        }

        progress.getFirmware().setName(whitelistAccessory.getFirmwareVersion());
        if (whitelistAccessory.getRequiredFirmware() != null) {
            applyRequirements(progress.getFirmware(), whitelistAccessory.getRequiredFirmware());
        }

        progress.getConfiguration().setName(whitelistAccessory.getConfigurationVersion());

        // The features reflect the accessory's current encryption details, whether or not keys
        // were injected in this run.
        applyEncryptionFeatures(progress.getEncryption(), accessory.getEncryptionDetails());

        operations.configurePayment(accessory, progress, new GenericOperationSuccessFailureListener<Void, Void>() {


            @Override
            public void onOperationSuccess(Void source, Void result) {
                refreshWhitelist();
            }

            @Override
            public void onOperationFailure(Void source, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * The merchant's cached whitelist is dropped before reloading, and the update counts as
     * finished only after loadWhitelistAccessories succeeds. Its failure fails the whole update
     * even though every upload has already been done.
     */
    private void refreshWhitelist() {
        whitelistCache.clear(providerOptions.getMerchantIdentifier());
        operations.loadWhitelistAccessories(new GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>>() {
            @Override
            public void onOperationSuccess(AccessoryOperations source, Set<WhitelistAccessory> accessories) {
                //whitelist refreshed
                completeSuccessfully();

            }

            @Override
            public void onOperationFailure(AccessoryOperations source, MposError error) {
                finishWithFailure(error);
            }
        });
    }

    /**
     * Marks done so later CONNECTED events cannot restart the chain, and sets the requirement
     * status to NO_UPDATE_AVAILABLE before reporting success.
     */
    private void completeSuccessfully() {
        Log.d("AccessoryUpdateWorkflow", "all successful");
        done = true;
        accessory.getUpdateRequirement().setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);
        finishWithSuccess();
    }


    /**
     * Puts the accessory back to IDLE and leaves the bus before showing the idle screen. The
     * listener hears success whether or not the idle screen could be shown.
     */
    protected void finishWithSuccess() {
        Log.t("AccessoryUpdateWorkflow",  "overallSuccess elapsed time=" + (System.currentTimeMillis() - startTime));
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                if (listener != null) {
                    listener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                if (listener != null) {
                    listener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }
        });

    }

    /**
     * Reports the original error from the failed step, and an error from showing the idle screen
     * is ignored. done is not set here, but unregistering stops further connection events.
     */
    protected void finishWithFailure(MposError error) {
        Log.t("AccessoryUpdateWorkflow",  "overallFailure elapsed time=" + (System.currentTimeMillis() - startTime));
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                if (listener != null) {
                    listener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }

            @Override
            public void failure(Accessory accessory, MposError displayError) {
                if (listener != null) {
                    listener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }
        });

    }

    /**
     * Only CONNECTED events act; other states are just logged, since a step that reports a reboot
     * has already stopped the chain.
     */
    @Subscribe
    public void connectionStateChanged(AccessoryConnectionStateChangedEvent event) {
        Log.t("AccessoryUpdateWorkflow",  "AccessoryConnectionStateChangedEvent received: " + event.getConnectionState());
        if (event.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            continueAfterDisconnect();
        }
    }




    /**
     * Resets timing, sets the listener and replaces progress with four parts marked not ready
     * before starting the chain.
     */
    public void startUpdate(AccessoryUpdateListener listener) {
        startTime = System.currentTimeMillis();
        this.listener = listener;

        UpdateProgress updateProgress = new UpdateProgress();
        updateProgress.setSoftware(new RequirementSet());
        updateProgress.getSoftware().setReady(false);

        updateProgress.setFirmware(new RequirementSet());
        updateProgress.getFirmware().setReady(false);

        updateProgress.setConfiguration(new RequirementSet());
        updateProgress.getConfiguration().setReady(false);

        updateProgress.setEncryption(new EncryptionRequirement());
        updateProgress.getEncryption().setReady(false);

        this.progress = updateProgress;

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                beginWorkflow();
                return null;
            }
        };

        // With runInBackground false, Task.call runs beginWorkflow without the continuation, so an
        // exception it throws does not lead to finishWithFailure.
        if (!runInBackground) {
            Task.call(callable);
        } else {
            Task.callInBackground(callable)
                    .continueWith(new Continuation<Void, Object>() {
                        @Override
                        public Object then(Task<Void> task) throws Exception {
                            // Only a cancelled task or an exception thrown while beginWorkflow
                            // runs reaches here; failures reported later through callbacks call
                            // finishWithFailure themselves.
                            if (task.isCancelled() || task.isFaulted()) {
                                finishWithFailure(new DefaultMposError(task.getError()));
                            }
                            return null;
                        }
                    });
        }
    }
}
