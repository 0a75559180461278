/*
 * Runs system-level operations on a Miura payment accessory by queuing chain handlers on it and
 * linking their callbacks. Each step is queued with addAndSetupChainHandler, and each callback
 * removes its own handler before it queues the next step or reports to the caller's listener.
 * getInformation reads device data, then battery state, then optionally extended device info
 * chosen by compareVersions. getConfiguration merges three result sets, and initialize runs an
 * abort step before a clock step. Configuration, firmware and software updates upload files
 * through a MiuraFileUploader and then run a device status check before reporting success.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.MiuraFileUploader;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.BatteryStatusChainHandler;
import io.mpos.accessories.miura.chain.ConditionalAbortChainHandler;
import io.mpos.accessories.miura.chain.ContactlessKernelHashOperation;
import io.mpos.accessories.miura.chain.DeviceInfoOperation;
import io.mpos.accessories.miura.chain.DeviceStatusChainHandler;
import io.mpos.accessories.miura.chain.EmvKernelHashOperation;
import io.mpos.accessories.miura.chain.GetConfigurationOperation;
import io.mpos.accessories.miura.chain.ResetChainHandler;
import io.mpos.accessories.miura.chain.SystemClockChainHandler;
import io.mpos.accessories.miura.chain.listener.BatteryListener;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.SetResultListener;
import io.mpos.accessories.miura.listeners.ResetResultListener;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every operation casts mAccessory to MiuraPaymentAccessory, so the accessory passed to the
 * constructor must be of that type or the first call throws ClassCastException.
 */
public class MiuraSystemModule extends AbstractSystemModule {

    /**
     * Replaced by each runUpdate call with a new uploader for that batch of files, so it refers
     * only to the most recent update.
     */
    private MiuraFileUploader updater;

    public MiuraSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }


    /**
     * Builds the prompt lines for the accessory's display, creates an uploader that reports to
     * genericListener, queues one AccessoryFile per requirement in list order, then starts the
     * upload. Both update overloads and setConfiguration funnel through here.
     */
    private void runUpdate(List<WhitelistAccessoryRequirement> list, LocalizationPrompt prompt, final SuccessFailureListener genericListener) {
        String[] localization = LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(prompt)
                        .initFromPaymentAccessory(mAccessory)
                        .build()
        );

        // The lines pass through the helper with a requested size of four before the uploader
        // receives them.
        localization = Helper.ensureStringArrayWithSize(localization, 4);

        updater = new MiuraFileUploader((MiuraPaymentAccessory) mAccessory, localization, genericListener);

        // Files are added before start() so that the whole batch is known when the upload begins.
        for (WhitelistAccessoryRequirement requirement : list) {
            AccessoryFile file = new AccessoryFile(
                    requirement.getName(),
                    requirement.getData()
            );
            updater.addFile(file);
        }

        updater.start();

    }

    /**
     * Adapts a SystemSetSoftwareListener to the generic upload. A successful upload is not
     * reported yet: a device status check runs first, and the listener hears success only if that
     * check also succeeds.
     */
    private void runUpdate(final List<WhitelistAccessoryRequirement> list, LocalizationPrompt prompt, final SystemSetSoftwareListener listener) {
        runUpdate(list, prompt, new SuccessFailureListener() {
            @Override
            public void onFailure(MposError mposError) {
                // The uploader's error reaches the caller unchanged here, unlike setConfiguration,
                // which substitutes a generic accessory error.
                listener.failure(mAccessory, list, mposError);
            }

            @Override
            public void onSuccess(Object object) {
                // after successful installation, get the device status.
                DeviceStatusChainHandler deviceStatusOperation = new DeviceStatusChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractChainHandler chainHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // The list is echoed back with true once both the upload and the status
                        // check have completed.
                        listener.success(mAccessory, list, true);
                    }

                    @Override
                    public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // A status check failure is reported with the original list even though
                        // the files were already uploaded.
                        listener.failure(mAccessory, list, error);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(deviceStatusOperation);
            }
        });
    }


    @Override
    public void getConfiguration(final SystemGetConfigurationListener listener) {
        // Runs three queries in sequence: configuration, EMV kernel hashes, then contactless
        // kernel hashes. Each one starts only after the previous one returns its set. A failure at
        // any step reports that step's error and stops the chain, so the listener receives either
        // one failure or one merged set.
        final GetConfigurationOperation getConfigurationOperation = new GetConfigurationOperation((MiuraPaymentAccessory) mAccessory, new SetResultListener() {
            @Override
            public void setFailed(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                listener.failure(mAccessory, error);
            }

            @Override
            public void setReceived(AbstractChainHandler chainHandler, final Set set) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                EmvKernelHashOperation emvKernelHashOperation = new EmvKernelHashOperation((MiuraPaymentAccessory) mAccessory, new SetResultListener() {
                    @Override
                    public void setFailed(AbstractChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        listener.failure(mAccessory, error);
                    }

                    @Override
                    public void setReceived(AbstractChainHandler chainHandler, final Set set1) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // Folds the configuration entries into the EMV hash set that the handler
                        // returned. This mutates that set so that set1 carries both results into
                        // the final step.
                        set1.addAll(set);


                        ContactlessKernelHashOperation contactlessKernelHashOperation = new ContactlessKernelHashOperation((MiuraPaymentAccessory) mAccessory, new SetResultListener() {
                            @Override
                            public void setFailed(AbstractChainHandler chainHandler, MposError error) {
                                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                                listener.failure(mAccessory, error);
                            }

                            @Override
                            public void setReceived(AbstractChainHandler chainHandler, Set set) {
                                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                                // set1 already holds the configuration and EMV entries, so after
                                // this call the contactless set holds all three results. Because
                                // these are Sets, equal entries appear only once.
                                set.addAll(set1);
                                // The merged set is reported only here, after all three handlers
                                // have succeeded and been removed.
                                listener.success((MiuraPaymentAccessory) mAccessory, set);
                            }
                        });

                        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(contactlessKernelHashOperation);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(emvKernelHashOperation);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getConfigurationOperation);
    }

    /**
     * Obtains device details through a chain of three stages. The first stage yields a map of
     * device data, the second reads the battery, and the third, which runs only when the software
     * version is recent enough, asks for extended info that may replace the serial number and
     * supply the accessory type.
     */
    @Override
    public void getInformation(final SystemGetInformationListener listener) {

        ResetChainHandler resetChainHandler = new ResetChainHandler((MiuraPaymentAccessory) mAccessory, new ResetResultListener() {
            @Override
            public void mapFailed(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                listener.failure(mAccessory, error);
            }

            @Override
            public void mapReceived(AbstractChainHandler chainHandler, final Map<String, String> data) {

                // pad the serial number with leading zeros to nine digits.
                String originalSerial = data.get("serialNumber");
                final String cleanSerial;
                // Requires a non-null "serialNumber" entry in the map, since length() is called on
                // it. Prefixing nine zeros and then dropping as many leading characters as the
                // serial is long leaves exactly nine characters. For example, "12345" becomes
                // "00000000012345", and substring(5) gives "000012345".
                if (originalSerial.length() < 9) {
                    cleanSerial = ("000000000" + originalSerial).substring(originalSerial.length());
                } else {
                    // Serials of nine or more characters are kept as they are, without truncation.
                    cleanSerial = originalSerial;
                }

                String osVersion = data.get("osVersion");
                String mpiVersion = data.get("mpiVersion");
                String deviceType = data.get("deviceType");


                // Built before the battery query and captured as final so that the later callbacks
                // can report it and can overwrite its serial number.
                final DefaultAccessoryDetails details = new DefaultAccessoryDetails(cleanSerial, osVersion, mpiVersion, deviceType);

                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                // query the battery state next.
                BatteryStatusChainHandler batteryStatusOperation = new BatteryStatusChainHandler((MiuraPaymentAccessory) mAccessory, new BatteryListener() {

                    // Battery level and state are stored on the accessory before the version
                    // check, so they are updated whichever branch follows.
                    @Override
                    public void onBatteryStatus(AbstractChainHandler chainHandler, int batteryLevel, AccessoryBatteryState batteryState) {

                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        ((MiuraPaymentAccessory) mAccessory).setBatteryLevel(batteryLevel);
                        ((MiuraPaymentAccessory) mAccessory).setAccessoryBatteryState(batteryState);

                        // extended device info needs software version 1-30 or newer.
                        String minimumVersion = MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO;
                        // The dash-separated parts are compared as numbers, so "1-100" counts as
                        // newer than "1-30". A version with non-numeric parts falls back to a
                        // plain string comparison.
                        if (compareVersions(minimumVersion, details.getSoftwareVersion()) > 0) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("extended device info=");
                            builder.append(minimumVersion);
                            builder.append(" current=");
                            builder.append(details.getSoftwareVersion());
                            builder.append(" not available. we are done.");

                            // Reached when compareVersions returns a positive value, meaning the
                            // device's software version ranks below the minimum. The details are
                            // reported with AccessoryType.UNKNOWN, and no further handler is
                            // queued.
                            listener.success(mAccessory, details, AccessoryType.UNKNOWN);
                        } else {
                            // Reached when the versions compare equal or the device's version is
                            // higher, so a version equal to the minimum still queries extended
                            // info.
                            StringBuilder builder = new StringBuilder();
                            builder.append("extended device info=");
                            builder.append(minimumVersion);
                            builder.append(" current=");
                            builder.append(details.getSoftwareVersion());
                            builder.append(" available. getting extended info.");

                            final DeviceInfoOperation deviceInfoOperation = new DeviceInfoOperation((MiuraPaymentAccessory) mAccessory, new GenericOperationSuccessFailureListener() {
                                @Override
                                public void onOperationFailure(Object operation, MposError error) {
                                    ((MiuraPaymentAccessory) mAccessory).removeChainHandler((AbstractChainHandler) operation);
                                    listener.failure(mAccessory, error);
                                }

                                @Override
                                public void onOperationSuccess(Object operation, Object object) {
                                    ((MiuraPaymentAccessory) mAccessory).removeChainHandler((AbstractChainHandler) operation);
                                    // The operation's result is cast to a pair: the first value is
                                    // a serial number and the second is the accessory type to
                                    // report.
                                    TwoValueHolder<String, AccessoryType> result = (TwoValueHolder<String, AccessoryType>) object;
                                    // A null serial from the extended query leaves the padded
                                    // serial from the first stage in place.
                                    if (result.getFirst() != null) {
                                        if (details instanceof DefaultAccessoryDetails) {
                                            ((DefaultAccessoryDetails) details).setSerialNumber(result.getFirst());
                                        }
                                    }

                                    // The type reported here comes from the extended query. The
                                    // older-version branch reports UNKNOWN instead.
                                    listener.success(mAccessory, details, result.getSecond());
                                }
                            });

                            ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(deviceInfoOperation);
                        }
                    }

                    @Override
                    public void onBatteryError(AbstractChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // A battery read failure ends the chain, so the details already gathered
                        // are not reported.
                        listener.failure(mAccessory, error);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(batteryStatusOperation);
            }


        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(resetChainHandler);
    }


    /**
     * Queues the conditional abort handler first and starts the system clock handler only after
     * the abort succeeds. If either step fails, the listener gets that error, and a failed abort
     * means the clock step never runs.
     */
    @Override
    public void initialize(final SystemInitializeListener listener) {

        ConditionalAbortChainHandler conditionalAbortOperation = new ConditionalAbortChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                SystemClockChainHandler systemClockOperation = new SystemClockChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractChainHandler chainHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        listener.success(mAccessory);
                    }

                    @Override
                    public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        listener.failure(mAccessory, error);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(systemClockOperation);
            }

            @Override
            public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(conditionalAbortOperation);
    }

    /**
     * Carries out the restart by queuing a device status handler, and reports success or failure
     * to the listener once that handler finishes.
     */
    @Override
    public void restart(final SystemRestartListener listener) {
        DeviceStatusChainHandler deviceStatusOperation = new DeviceStatusChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(deviceStatusOperation);

    }

    @Override
    public void setConfiguration(final List<WhitelistAccessoryRequirement> list, final SystemSetConfigurationListener listener) {
        // Same upload-then-status-check flow as the software overload, but driven by a
        // SystemSetConfigurationListener with the configuration prompt.
        runUpdate(list, LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE, new SuccessFailureListener() {
            @Override
            public void onFailure(MposError mposError) {
                // The uploader's own error is discarded and replaced by a new ACCESSORY_ERROR, so
                // callers cannot see the upload's specific cause.
                listener.failure(mAccessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }

            @Override
            public void onSuccess(Object object) {
                // after successful installation, get the device status.
                DeviceStatusChainHandler deviceStatusOperation = new DeviceStatusChainHandler((MiuraPaymentAccessory) mAccessory, new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractChainHandler chainHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        listener.success(mAccessory, list, true);
                    }

                    @Override
                    public void onFailure(AbstractChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // A status check failure, by contrast, is passed through with its original
                        // error.
                        listener.failure(mAccessory, error);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(deviceStatusOperation);
            }
        });
    }

    @Override
    public void setFirmware(final List<WhitelistAccessoryRequirement> list, final SystemSetSoftwareListener listener) {
        // Firmware and software updates differ only in the prompt shown on the device. Both use
        // the SystemSetSoftwareListener overload of runUpdate.
        runUpdate(list, LocalizationPrompt.UPDATING_DEVICE_FIRMWARE_UPDATE, listener);
    }

    @Override
    public void setSoftware(final List<WhitelistAccessoryRequirement> list, final SystemSetSoftwareListener listener) {
        runUpdate(list, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE, listener);
    }

    /**
     * Compares dash-separated versions part by part as longs, and returns -1 or 1 at the first
     * part that differs. Null arguments throw. Only parts up to the shorter length are parsed, so
     * a non-numeric part beyond that point never triggers the fallback. For example, "1-30"
     * against "1-30-x" returns -1.
     */
    public static int compareVersions(String first, String second) {
        String[] firstParts = first.split("-");
        String[] secondParts = second.split("-");
        try {
            for (int i = 0; i < Math.min(firstParts.length, secondParts.length); i++) {
                // trim() lets surrounding spaces through. An empty part, as in "" or "1--2", and a
                // value beyond the range of a long both throw NumberFormatException and so fall
                // back to the string comparison.
                long a = Long.parseLong(firstParts[i].trim());
                long b = Long.parseLong(secondParts[i].trim());
                if (a != b) {
                    return a < b ? -1 : 1;
                }
            }
            // All common parts are equal here, so the longer version ranks higher. The result is
            // the difference in part counts and not just -1, 0 or 1: "1-30-2-5" against "1"
            // returns 3. Callers should therefore test only the sign.
            return firstParts.length - secondParts.length;
        } catch (NumberFormatException e) {
            // Compares the whole strings character by character, ignoring case. For example,
            // "1-3a" against "1-30" fails to parse "3a" and then compares 'a' with '0', which
            // gives a positive result.
            return first.compareToIgnoreCase(second);
        }
    }
}
