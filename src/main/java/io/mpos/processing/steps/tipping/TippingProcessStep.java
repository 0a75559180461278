/*
 * Asks the customer on the accessory for a tip or a new total, then writes the result into the
 * transaction parameters before reporting success. start checks its preconditions in order, builds
 * the request in one of two modes and hands it to the accessory's tipping component. The device
 * callback clears the in-progress flag and, on success, calls applyTipAmount. abort is passed to
 * the component only while a request is flagged. A cancel on the device, or an error saying the
 * accessory needs an update, still counts as success, so the transaction goes on without a tip.
 */
package io.mpos.processing.steps.tipping;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipAmountBuilder;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.accessories.components.input.parameters.AskForTotalAmountBuilder;
import io.mpos.cardpresent.steps.ProcessStepContext;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

public class TippingProcessStep implements ProcessStep {

    /**
     * Set before the accessory checks in start and cleared in each device callback; abort reads
     * it.
     */
    private boolean tipRequestInProgress;

    private DefaultTransactionParameters transactionParameters;

    private TippingProcessStepParameters stepParameters;

    private TippingAccessoryComponent tippingComponent;

    public TippingProcessStep(TippingProcessStepParameters parameters) {
        this.stepParameters = parameters;
    }

    /**
     * In total mode the entered value becomes the amount and the tip is the difference: amount
     * 10.00 and entry 12.50 give tip 2.50. An entry of 10.00 gives a zero difference, which is
     * stored as null; compareTo ignores scale, so 10.0 also counts as zero. In tip mode the value
     * is added: 10.00 plus 1.50 gives 11.50 with tip 1.50. The difference is taken before
     * setAmount overwrites the base amount.
     */
    private void applyTipAmount(BigDecimal tipAmount) {
        if (stepParameters.isAskForTotalAmount()) {
            BigDecimal difference = tipAmount.subtract(transactionParameters.getAmount());
            BigDecimal includedTip = difference.compareTo(BigDecimal.ZERO) == 0 ? null : difference;
            transactionParameters.setAmount(tipAmount);
            transactionParameters.setIncludedTipAmount(includedTip);
        } else {
            BigDecimal newAmount = transactionParameters.getAmount().add(tipAmount);
            transactionParameters.setAmount(newAmount);
            transactionParameters.setIncludedTipAmount(tipAmount);
        }
    }

    @Override
    public void abort() {
        if (tipRequestInProgress && tippingComponent != null) {
            tippingComponent.abort();
        }
    }

    @Override
    public void start(ProcessStepContext context, final SuccessFailureListener listener) {

        // When a session identifier is set, the step fails without touching the accessory.
        if (context.getSessionIdentifier() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Asking for tip is not possible when starting with the session identifier, the transaction was already registered."));
            return;
        }

        tipRequestInProgress = true;

        // The cast expects the TIPPING component to be a TippingAccessoryComponent; a null result
        // is handled just below.
        tippingComponent = (TippingAccessoryComponent)
                context.getAccessory().getAccessoryComponent(AccessoryComponentType.TIPPING);

        if (tippingComponent == null) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "The accessory does not support tipping!"));
            return;
        }

        if (tippingComponent.isBusy()) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "The accessory is busy!"));
            return;
        }

        // The cast gives access to the setters used by applyTipAmount, and they change the same
        // object the context returned.
        transactionParameters = (DefaultTransactionParameters) context.getTransactionParameters();

        // Tip entry is refused when an included tip is already set, because applyTipAmount would
        // replace it.
        if (transactionParameters.getIncludedTipAmount() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Adding tip on device cannot be requested if you have already specified includedTipAmount in TransactionParameters!"));
            return;
        }

        // The state is reported only after every check has passed.
        context.setStateDetails(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);

        AskForTipParameters parameters;

        // Only total mode passes zeroAmountDefaultsToTransactionAmount. Both modes apply the
        // number format only when both digit counts are non-null.
        if (stepParameters.isAskForTotalAmount()) {

            AskForTotalAmountBuilder builder = new AskForTipParameters.Builder()
                    .askForTotalAmount(transactionParameters.getAmount(), transactionParameters.getCurrency())
                    .suggestedAmount(stepParameters.getSuggestedAmount())
                    .showAddTipConfirmationScreen(stepParameters.isShowAddTipConfirmationScreen())
                    .showTotalAmountConfirmationScreen(stepParameters.isShowTotalAmountConfirmationScreen())
                    .zeroAmountDefaultsToTransactionAmount(stepParameters.isZeroAmountDefaultsToTransactionAmount());

            Integer integerDigits = stepParameters.getIntegerDigits();
            Integer fractionDigits = stepParameters.getFractionDigits();

            if (integerDigits != null && fractionDigits != null) {
                builder.numberFormat(stepParameters.getIntegerDigits(), stepParameters.getFractionDigits());
            }

            parameters = builder.build();

        } else {

            AskForTipAmountBuilder builder = new AskForTipParameters.Builder()
                    .askForTipAmount(transactionParameters.getAmount(), transactionParameters.getCurrency())
                    .suggestedAmount(stepParameters.getSuggestedAmount())
                    .showAddTipConfirmationScreen(stepParameters.isShowAddTipConfirmationScreen())
                    .showTotalAmountConfirmationScreen(stepParameters.isShowTotalAmountConfirmationScreen());

            Integer integerDigits = stepParameters.getIntegerDigits();
            Integer fractionDigits = stepParameters.getFractionDigits();

            if (integerDigits != null && fractionDigits != null) {
                builder.numberFormat(stepParameters.getIntegerDigits(), stepParameters.getFractionDigits());
            }

            parameters = builder.build();
        }

        // Each callback clears the flag before notifying the listener, so an abort that arrives
        // after the reply is not passed to the component.
        tippingComponent.askForTip(parameters, new AskForTipListener2() {
            @Override
            public void aborted() {
                // A cancel on the device leaves the amount unchanged and lets the runner move on
                // to the next step.
                tipRequestInProgress = false;
                listener.onSuccess(null);
            }
            @Override
            public void failure(MposError error) {
                tipRequestInProgress = false;
                if (error.getErrorType() == ErrorType.ACCESSORY_REQUIRES_UPDATE){
                    // ignore the error and continue without a tip
                    listener.onSuccess(null);
                }else {
                    // Any other error ends the whole step run through the runner's failure path.
                    listener.onFailure(error);
                }
            }
            @Override
            public void success(BigDecimal tipAmount) {
                tipRequestInProgress = false;
                // The parameters are updated before success is signalled, so later steps see the
                // new amount.
                applyTipAmount(tipAmount);
                listener.onSuccess(null);
            }
        });

    }
}
