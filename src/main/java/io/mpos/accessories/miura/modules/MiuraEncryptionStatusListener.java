/*
 * Answers an encryption status request. The chain handler reports the SRED and PIN states; this
 * class unregisters the handler, packs the states into a fresh EncryptionDetails and hands it to
 * an EncryptionGetStatusListener. Both callbacks tolerate a null listener.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.listeners.EncryptionListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;

/**
 * Builds EncryptionDetails from the device status. The generic state is always NOT_AVAILABLE; only
 * the SRED and PIN states come from the device.
 */
final class MiuraEncryptionStatusListener implements EncryptionListener {
    private MiuraSecurityModule module;
    private EncryptionGetStatusListener listener;

    MiuraEncryptionStatusListener(MiuraSecurityModule module, EncryptionGetStatusListener listener) {
        this.module = module;
        this.listener = listener;
    }

    @Override
    public final void encryptionFailed(AbstractChainHandler operation, MposError error) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        // With a null listener the handler is still removed, and the error is dropped.
        if (this.listener != null) {
            this.listener.failure(this.module.mAccessory, error);
        }
    }

    @Override
    public final void encryptionDetailsReceived(AbstractChainHandler operation, EncryptionDetailsState sredState, EncryptionDetailsState pinState) {
        ((MiuraPaymentAccessory) this.module.mAccessory).removeChainHandler(operation);
        EncryptionDetails details = new EncryptionDetails();
        // This device reports no combined state, only the separate SRED and PIN states.
        details.setGenericState(EncryptionDetailsState.NOT_AVAILABLE);
        // The callback passes sredState before pinState, so each argument goes to its matching
        // setter. Swapping them would mix up the two states.
        details.setPinState(pinState);
        details.setSredState(sredState);
        if (this.listener != null) {
            this.listener.success(this.module.mAccessory, details);
        }
    }
}
