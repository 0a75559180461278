/*
 * Reads the EMV kernel hash and reports it to a SetResultListener as a single configuration item
 * named "emv.kernel". start sends the request. handleResponse checks the status, then wraps the
 * response into its typed form. It then either reports the hash or passes the response's own error
 * to onError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.SetResultListener;
import io.mpos.accessories.miura.messages.apdu.GetEmvKernelHashCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetEmvKernelHashValues;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Request the EMV kernel hash codes from the accessory.
 *
 * Command: {@link GetEmvKernelHashCommand}
 * Response: {@link MiuraResponseGetEmvKernelHashValues}
 *
 */
public final class EmvKernelHashOperation extends AbstractChainHandler {

    /**
     * May be null; then both the result and any error are dropped.
     */
    private SetResultListener resultListener;

    public EmvKernelHashOperation(MiuraPaymentAccessory paymentAccessory, SetResultListener resultListener) {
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
                MiuraResponseGetEmvKernelHashValues.class
        };
    }

    @Override
    public final void start() {
        GetEmvKernelHashCommand getHashes = new GetEmvKernelHashCommand();
        accessory.sendData(getHashes.toFrames().serialize(), true);
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetEmvKernelHashValues) {

            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            MiuraResponseGetEmvKernelHashValues responseGetEmvKernel;
            try {
                responseGetEmvKernel = MiuraResponseGetEmvKernelHashValues.wrap(m);
            } catch (MiuraResponseException e) {
                // Unlike a failed status, a wrap failure is reported with the caught exception
                // attached to the accessory error.
                DefaultMposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR).add(e);
                onError(error);
                return;
            }

            // A wrapped response can still carry an error; only when it has none is the hash read.
            if (responseGetEmvKernel.getError() == null) {
                String hash = responseGetEmvKernel.getHashValue();
                Set configurationSet = new HashSet<>();
                // The set holds exactly one item, with the hash in the third slot and a null
                // second slot.
                configurationSet.add(new ConfigurationItem("emv.kernel", null, hash, null));

                if (resultListener != null) {
                    resultListener.setReceived(this, configurationSet);
                    return;
                }
            }
            else {
                // The error is cast to DefaultMposError, so getError must return that type here or
                // the cast throws ClassCastException.
                DefaultMposError error = (DefaultMposError) responseGetEmvKernel.getError();
                onError(error);
                return;
            }




        }
    }

}
