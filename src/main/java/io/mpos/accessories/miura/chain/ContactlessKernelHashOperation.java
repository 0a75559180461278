/*
 * Reads the contactless kernel hashes from the accessory and hands them to a SetResultListener as
 * configuration items. start sends the hash request, and handleResponse converts the matching
 * response. A failed status or a response that cannot be wrapped becomes an accessory error;
 * otherwise each kernel entry is renamed into the nfc.kernel namespace.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.SetResultListener;
import io.mpos.accessories.miura.messages.apdu.GetContactlessKernelHashCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetContactlessKernelHashValues;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Request the contactless kernel hash codes from the accessory.
 *
 * Command: {@link GetContactlessKernelHashCommand}
 * Response: {@link MiuraResponseGetContactlessKernelHashValues}
 *
 */
public final class ContactlessKernelHashOperation extends AbstractChainHandler {

    /**
     * Receives either the item set or the failure; when null, both results and errors are dropped.
     */
    private SetResultListener resultListener;

    public ContactlessKernelHashOperation(MiuraPaymentAccessory paymentAccessory, SetResultListener resultListener) {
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
                MiuraResponseGetContactlessKernelHashValues.class
        };
    }

    @Override
    public final void start() {
        GetContactlessKernelHashCommand getHashes = new GetContactlessKernelHashCommand();
        accessory.sendData(getHashes.toFrames().serialize(), true);
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetContactlessKernelHashValues) {

            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            MiuraResponseGetContactlessKernelHashValues responseGetEmvKernel;
            try {
                // wrap builds the typed hash response from the generic one and throws
                // MiuraResponseException when it cannot, which is reported as a plain accessory
                // error.
                responseGetEmvKernel = MiuraResponseGetContactlessKernelHashValues.wrap(m);
            } catch (MiuraResponseException e) {
                failWithAccessoryError();
                return;
            }

            Map tmpHashMap = responseGetEmvKernel.getKernelHashValues();

            Set configurationSet = new HashSet<>();
            for (String key : (Set<String>) tmpHashMap.keySet()) {
                // Matching is case-insensitive and the key is lowercased before renaming, so
                // "EMVL2K3" becomes "nfc.kernel.3"; keys without "emvl2k" are left out of the set.
                if (key.toLowerCase().contains("emvl2k")) {
                    String nfcKey = key.toLowerCase().replace("emvl2k", "nfc.kernel.");
                    String hash = (String) tmpHashMap.get(key);
                    // The hash goes in the third ConfigurationItem slot and the second stays null,
                    // the same layout the EMV kernel hash operation uses.
                    configurationSet.add(new ConfigurationItem(nfcKey, null, hash, null));
                }
            }

            // If no key matched, the listener still receives an empty set.
            if (resultListener != null) {
                resultListener.setReceived(this, configurationSet);
                return;
            }

        }
    }

}
