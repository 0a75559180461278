/*
 * Runs one point-to-point encryption step on the accessory, chosen by the P2PEOperation given at
 * construction. start sends either the import or the initialise command. handleResponse reacts to
 * either matching response: success calls onSuccess on the chain listener, and failure raises an
 * accessory error. onError forwards base-chain errors to the same listener.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.ApduMessage;
import io.mpos.accessories.miura.messages.apdu.P2PEInitialiseCommand;
import io.mpos.accessories.miura.messages.apdu.P2PEImportCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEImport;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEInitialise;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.ArrayList;

public final class P2PEChainHandler extends AbstractChainHandler {
    private P2PEOperation operation;

    public P2PEChainHandler(MiuraPaymentAccessory accessory, P2PEOperation operation, ChainHandlerListener listener) {
        super(accessory, listener);
        this.operation = operation;
    }

    @Override
    protected final void onError(DefaultMposError error) {
        if(this.chainListener != null) {
            this.chainListener.onFailure(this, error);
        }

    }

    @Override
    public final Class[] getHandledClasses() {
        ArrayList classes = new ArrayList();
        classes.add(MiuraResponseP2PEImport.class);
        classes.add(MiuraResponseP2PEInitialise.class);
        return (Class[])classes.toArray(new Class[]{});
    }

    @Override
    public final void start() {
        ApduMessage command;
        // Any operation other than IMPORT sends the initialise command.
        if(this.operation.equals(P2PEOperation.IMPORT)) {
            command = new P2PEImportCommand();
        } else {
            command = new P2PEInitialiseCommand();
        }

        FramedCommand message = command.toFrames();
        this.accessory.sendData(message.serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse response) {
        // Responses of other types are ignored here.
        boolean isImport = response instanceof MiuraResponseP2PEImport;
        if(isImport || response instanceof MiuraResponseP2PEInitialise) {
            if(!this.isSuccess(response)) {
                if(isImport) {
                    MiuraResponseP2PEImport importResponse = (MiuraResponseP2PEImport)response;
                    // A failed import is reported only when it carries an error message; otherwise
                    // no callback follows.
                    if(importResponse.getErrorMessage() != null) {
                        Log.e("MiuraP2PEChainHandler", "import failed " + importResponse.getErrorMessage());
                        this.failWithAccessoryError();
                    }

                } else {
                    this.failWithAccessoryError();
                }
            } else {
                // Success is silently dropped when no chain listener was supplied.
                if(this.chainListener != null) {
                    this.chainListener.onSuccess(this);
                }

            }
        }
    }
}
