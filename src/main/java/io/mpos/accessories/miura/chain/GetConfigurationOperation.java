/*
 * Reads the accessory's configuration parameters and reports them to a SetResultListener as
 * ConfigurationItem objects, one per key-value pair. start sends the request. handleResponse
 * reports a failed status through failWithAccessoryError; otherwise it copies the response map
 * into the set.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.SetResultListener;
import io.mpos.accessories.miura.messages.apdu.GetConfigurationCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Fetch a set of configuration parameters from the accessory, which are transferred as a string.
 *
 * Command: {@link GetConfigurationCommand}
 * Response: {@link MiuraResponseGetConfiguration}
 *
 */
public final class GetConfigurationOperation extends AbstractChainHandler {

    /**
     * May be null, dropping both the result and any error.
     */
    private SetResultListener resultListener;

    public GetConfigurationOperation(MiuraPaymentAccessory paymentAccessory, SetResultListener resultListener) {
        super(paymentAccessory, null);
        this.resultListener = resultListener;
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        if (resultListener != null) {
            resultListener.setFailed(this, defaultMposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraResponseGetConfiguration.class
        };
    }

    @Override
    public final void start() {
        GetConfigurationCommand getConfiguration = new GetConfigurationCommand();
        accessory.sendData(getConfiguration.toFrames().serialize(), true);
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetConfiguration) {
            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            // The map is taken straight from the cast response, with no wrap step as in the kernel
            // hash operations.
            Map tmpHashMap = ((MiuraResponseGetConfiguration) m).getConfiguration();

            Set configurationSet = new HashSet<ConfigurationItem>();
            for (String key : (Set<String>) tmpHashMap.keySet()) {
                // Each value goes in the second ConfigurationItem slot with the third left null,
                // the reverse of the hash operations; values must be Strings or the cast throws
                // ClassCastException.
                configurationSet.add(new ConfigurationItem(key, (String) tmpHashMap.get(key), null, null));
            }

            // An empty map yields an empty set, which is still reported.
            if (resultListener != null) {
                resultListener.setReceived(this, configurationSet);
                return;
            }
        }
    }

}
