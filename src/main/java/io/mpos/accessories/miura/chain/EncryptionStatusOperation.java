/*
 * Queries the accessory's P2PE status and reports two states to an EncryptionListener, one for PIN
 * and one for SRED. start sends the status request. handleResponse first checks the reply status;
 * a failure is reported through failWithAccessoryError. Otherwise the bit-two and bit-four status
 * codes go through two matching switches, which turn them into EncryptionDetailsState values.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.EncryptionListener;
import io.mpos.accessories.miura.messages.apdu.P2PEStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEStatus2;
import io.mpos.accessories.miura.messages.response.P2peStatus;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.errors.DefaultMposError;

/**
 *
 * Fetches the P2PE status from the device.
 *
 * Command: {@link P2PEStatusCommand}
 * Response: {@link MiuraResponseP2PEStatus2}
 *
 */
public final class EncryptionStatusOperation extends AbstractChainHandler {

    /**
     * Receives either the two states or the failure; with a null listener nothing is reported.
     */
    private EncryptionListener encryptionListener;

    public EncryptionStatusOperation(MiuraPaymentAccessory paymentAccessory, EncryptionListener encryptionListener) {
        super(paymentAccessory, null);
        this.encryptionListener = encryptionListener;
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        if (encryptionListener != null) {
            encryptionListener.encryptionFailed(this, defaultMposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraResponseP2PEStatus2.class
        };
    }

    @Override
    public final void start() {
        // Unlike the hash and configuration operations, the command is sent without the extra true
        // argument to sendData.
        P2PEStatusCommand getTerminalEncryptionInfo = new P2PEStatusCommand();
        accessory.sendData(getTerminalEncryptionInfo.toFrames().serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseP2PEStatus2) {

            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            MiuraResponseP2PEStatus2 encryptionStatus = (MiuraResponseP2PEStatus2) m;

            // Both states need values before the switches because neither switch has a default
            // branch, and Java requires definite assignment before the listener call.
            EncryptionDetailsState pinState =  EncryptionDetailsState.UNKNOWN;
            EncryptionDetailsState sredState =  EncryptionDetailsState.UNKNOWN;


            // The bit-two status becomes the PIN state and the bit-four status the SRED state;
            // codes not listed stay UNKNOWN.
            switch (encryptionStatus.getBitTwoStatus()) {
                // Case labels are P2peStatus constants, so each must be a compile-time constant of
                // the status code's type; a bit-two code equal to READY, for example, gives
                // pinState READY.
                case P2peStatus.UNKNOWN:
                    pinState = EncryptionDetailsState.UNKNOWN;
                    break;
                case P2peStatus.NOT_INITIALIZED:
                    pinState = EncryptionDetailsState.NOT_INITIALIZED;
                    break;
                case P2peStatus.AWAITING_KEYS:
                    pinState = EncryptionDetailsState.AWAITING_KEYS;
                    break;
                case P2peStatus.ERROR:
                    pinState = EncryptionDetailsState.ERROR;
                    break;
                case P2peStatus.READY:
                    pinState = EncryptionDetailsState.READY;

                    break;
            }

            // Same mapping applied to the bit-four code for the SRED state, so a new status code
            // needs a case in both switches.
            switch (encryptionStatus.getBitFourStatus()) {
                case P2peStatus.UNKNOWN:
                    sredState = EncryptionDetailsState.UNKNOWN;
                    break;
                case P2peStatus.NOT_INITIALIZED:
                    sredState = EncryptionDetailsState.NOT_INITIALIZED;
                    break;
                case P2peStatus.AWAITING_KEYS:
                    sredState = EncryptionDetailsState.AWAITING_KEYS;
                    break;
                case P2peStatus.ERROR:
                    sredState = EncryptionDetailsState.ERROR;
                    break;
                case P2peStatus.READY:
                    sredState = EncryptionDetailsState.READY;
                    break;

            }

            if (encryptionListener != null) {
                // The SRED state is passed before the PIN state, reversing the order in which they
                // are computed.
                encryptionListener.encryptionDetailsReceived(this, sredState, pinState);
            }
        }
    }

}
