/*
 * Simulates the accessory's system functions. Information and configuration queries answer at once
 * with fixed mock data. Restart and the three update methods answer on a Bolts background task
 * after sleeping for the shared configuration's short delay. Each update method first removes its
 * own component (CONFIGURATION, FIRMWARE or SOFTWARE) from the shared configuration's update
 * requirements, then echoes the requested list back to its listener with a false flag. Because
 * that configuration is shared, the removal is visible to every other user of
 * MockConfigurationProvider before the delayed callback fires.
 */
package io.mpos.mock.cardprocessing;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class MockSystemModule extends AbstractSystemModule {

    public MockSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // A single fixed item is returned whatever the accessory's state, and a new set is built
        // on each call.
        Set<ConfigurationItem> configurationItems = new HashSet<ConfigurationItem>();
        configurationItems.add(new ConfigurationItem("mock", "v1.mock", "#mock", ""));

        listener.success(mAccessory, configurationItems);
    }

    @Override
    public void getInformation(SystemGetInformationListener listener) {
        // Always reports the accessory type as MOCK, paired with whatever details the accessory
        // object holds.
        listener.success(mAccessory, mAccessory.getAccessoryDetails(), AccessoryType.MOCK);
    }

    @Override
    public void initialize(SystemInitializeListener systemInitializeListener) {
        systemInitializeListener.success(mAccessory);
    }

    @Override
    public void restart(final SystemRestartListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
               try {
                    // An interrupt only cuts the wait short: the stack trace is printed and
                    // success is still reported.
                    Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
               listener.success(mAccessory);
                return null;
            }
        });
    }

    @Override
    public void setConfiguration(final List<WhitelistAccessoryRequirement> configuration, final SystemSetConfigurationListener listener) {
        final MockConfiguration config = MockConfigurationProvider.getInstance();
        // Removed synchronously, before the delay starts, so during the sleep the configuration
        // update already counts as done.
        config.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.CONFIGURATION);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The requested list is echoed back unchanged; nothing is applied, and the false
                // flag is the same on every call.
                listener.success(mAccessory, configuration, false);
                return null;
            }
        });
    }

    @Override
    public void setFirmware(final List<WhitelistAccessoryRequirement> firmwareUpdate, final SystemSetSoftwareListener listener) {
        final MockConfiguration config = MockConfigurationProvider.getInstance();
        // Same pattern as setConfiguration, but for the FIRMWARE component.
        config.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.FIRMWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.success(mAccessory, firmwareUpdate, false);
                return null;
            }
        });
    }

    @Override
    public void setSoftware(final List<WhitelistAccessoryRequirement> softwareUpdate, final SystemSetSoftwareListener listener) {
        final MockConfiguration config = MockConfigurationProvider.getInstance();
        // Same as setFirmware but clears SOFTWARE; firmware and software updates both report
        // through SystemSetSoftwareListener.
        config.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SOFTWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.success(mAccessory, softwareUpdate, false);
                return null;
            }
        });
    }

}
