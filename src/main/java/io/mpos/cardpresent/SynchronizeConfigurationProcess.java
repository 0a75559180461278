/*
 * Runs a configuration synchronization through the provider and reports a single result to the
 * listener on the provider's event dispatcher. synchronize resets the profiler for the
 * transaction-provider trigger source and opens a measurement. The provider's callback closes that
 * measurement, with the error text on failure, and then notifies the listener. onCompleted
 * receives either the configuration details with a null error, or null details with the error. The
 * provider must be a DefaultProvider, because both the constructor and synchronize cast it.
 */
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.listener.SynchronizeConfigurationListener;
import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;

public class SynchronizeConfigurationProcess {
    private final Provider provider;
    private final SynchronizeConfigurationProcessListener listener;
    private final EventDispatcher eventDispatcher;
    private final Profiler profiler = Profiler.getInstance();

    public SynchronizeConfigurationProcess(Provider provider, SynchronizeConfigurationProcessListener listener) {
        this.provider = provider;
        this.listener = listener;

        // The dispatcher is looked up once here; a provider that is not a DefaultProvider makes
        // the constructor throw ClassCastException.
        this.eventDispatcher = ((DefaultProvider)provider).getPlatformToolkit().getEventDispatcher();
    }

    private void notifyFailure(final MposError error) {
        this.eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                // Failure reports null details together with the error, so a listener can tell the
                // two outcomes apart by which argument is null.
                listener.onCompleted(null, error);
            }
        });
    }

    private void notifySuccess(final ConfigurationDetails details) {
        this.eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(details, null);
            }
        });
    }

    public void synchronize() {
        // Resetting first discards earlier measurements for this trigger source before the
        // synchronize measurement begins.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, "staring synchronizing configuration");

        ((DefaultProvider) this.provider).synchronizeConfiguration(new SynchronizeConfigurationListener() {
            @Override
            public void onSynchronizationConfigurationFailure(MposError mposError) {
                // The measurement is ended before the listener is notified, in both the failure
                // and success branches.
                profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, mposError.toString());
                notifyFailure(mposError);
            }

            @Override
            public void onSynchronizationConfigurationSuccess(ConfigurationDetails configurationDetails) {
                profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, "synchronizing configuration completed");
                notifySuccess(configurationDetails);
            }
        });
    }
}
