/*
 * Callback interface for a full card transaction on a payment accessory. Four methods report final
 * outcomes: approved, cancel, declined and failure. The rest report steps along the way, such as
 * identification, application selection, EMV errors, PIN prompts, online authorization and DCC.
 * Two methods return a boolean, so the implementer answers back into the flow rather than only
 * observing it.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.List;

public interface CardProcessingStartTransactionListener {

    void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason);
    void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error);

    /**
     * Carries the same CardType and MagstripeInformation pair as
     * CardProcessingDetectCardListener.success.
     */
    void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);
    void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    /**
     * Returns a boolean, so the listener's answer after identification goes back to the caller.
     */
    boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applications);
    /**
     * Reports an EmvErrorType together with a FallbackStatus, both from
     * AbstractCardProcessingModule.
     */
    void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus);
    void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] lines);
    void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
}
