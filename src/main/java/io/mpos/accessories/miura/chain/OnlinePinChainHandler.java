/*
 * Requests online PIN entry for a transaction and hands the outcome to a generic listener. start
 * builds one SetTransactionDataCommand from the formatted amount, the ISO currency number and
 * exponent, the pinRequired flag and, for magstripe sources only, the scheme name and raw track 2.
 * handleResponse accepts only the online PIN response: success yields a PinResult, a cancel or a
 * bypass, and failure goes to failWithAccessoryError. onError forwards base-chain errors to the
 * same listener.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.SetTransactionDataCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseOnlinePIN;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;

public final class OnlinePinChainHandler extends AbstractChainHandler {
    private GenericOperationSuccessCancelBypassFailureListener operationListener;

    private boolean pinRequired;
    private DefaultTransaction transaction;

    public OnlinePinChainHandler(MiuraPaymentAccessory accessory, DefaultTransaction transaction, boolean pinRequired, GenericOperationSuccessCancelBypassFailureListener operationListener) {
        super(accessory, null);
        this.operationListener = operationListener;
        this.transaction = transaction;
        this.pinRequired = pinRequired;
    }

    @Override
    protected final void onError(DefaultMposError error) {
        // Errors are dropped when no listener was supplied.
        if(this.operationListener != null) {
            this.operationListener.onOperationFailure(this, error);
        }

    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[]{MiuraResponseOnlinePIN.class};
    }

    @Override
    public final void start() {
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(this.transaction.getCurrency(), this.accessory.getLocale());
        String formattedAmount = currencyWrapper.formatAmountAndCurrency(this.transaction.getAmount());
        // Both numbers are sent as plain decimal strings; for example, an exponent of 2 becomes
        // "2".
        String currencyCode = String.format("%d", new Object[]{Integer.valueOf(currencyWrapper.getIsoNumber())});
        String currencyExponent = String.format("%d", new Object[]{Integer.valueOf(currencyWrapper.getExponent())});
        byte[] rawTrack2;
        String schemeName;
        // Only magstripe sources, swiped or fallback, supply track 2 and a scheme. Any other
        // source still sends the command, with both values null and a warning logged.
        switch(this.transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this.transaction.getPaymentDetails());
                rawTrack2 = magstripeWrapper.getMagstripeInformation().getRawTrack2();
                schemeName = magstripeWrapper.getSchemeName();
                break;
            default:
                Log.w("MiuraOnlinePINChainHandler", "source doesn\'t support online pin: " + this.transaction.getPaymentDetails().getSource());
                schemeName = null;
                rawTrack2 = null;
                break;
        }

        FramedCommand message = (new SetTransactionDataCommand(formattedAmount, currencyCode, currencyExponent, this.pinRequired, schemeName, rawTrack2)).toFrames();
        this.accessory.sendData(message.serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse response) {
        if(response instanceof MiuraResponseOnlinePIN) {
            if(this.isSuccess(response)) {
                MiuraResponseOnlinePIN pinResponse = (MiuraResponseOnlinePIN)response;
                // The result is filled before the cancel and bypass checks, but it reaches the
                // listener only on the success path.
                PinResult result = new PinResult();
                result.setPinBlock(pinResponse.getPinBlock());
                result.setKeySerial(pinResponse.getKeySerial());
                result.setCipherText(pinResponse.getCipherText());
                result.setSessionData(pinResponse.getSessionData());

                // A one-byte data value of 8 is reported as a cancel and 12 as a bypass; any other
                // data, or none, is a success.
                if(pinResponse.getData() != null && pinResponse.getData().length == 1 && pinResponse.getData()[0] == 8) {
                    this.operationListener.onOperationCancel(this);
                    return;
                }

                if(pinResponse.getData() != null && pinResponse.getData().length == 1 && pinResponse.getData()[0] == 12) {
                    this.operationListener.onOperationBypass(this);
                    return;
                }

                this.operationListener.onOperationSuccess(this, result);
            } else {
                this.failWithAccessoryError();
            }

        }
    }
}
