/*
 * Simulates a tip-entry component: askForTip remembers the listener, then a Bolts background task
 * waits the long configured delay and reports a tip amount, an abort or an error, depending on the
 * mock configuration. abort only sets a flag that the task checks once after its delay. The three
 * notify helpers send results to the most recent listener and skip the call when it is null.
 */
package io.mpos.mock.accessories;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class MockTippingComponent implements TippingAccessoryComponent {

    private AskForTipListener2 tipListener;
    private MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();

    /**
     * Set by abort and cleared when askForTip starts a new request.
     */
    private boolean aborted = false;

    private void notifyAborted() {
        if (tipListener != null) {
            tipListener.aborted();
        }
    }

    private void notifyFailed(MposError error) {
        if (tipListener != null) {
            tipListener.failure(error);
        }
    }

    private void notifySuccess(BigDecimal amount) {
        if (tipListener != null) {
            tipListener.success(amount);
        }
    }

    @Override
    public void abort() {
        this.aborted = true;
    }

    @Override
    public void askForTip(final AskForTipParameters parameters, AskForTipListener2 listener) {
        this.aborted = false;
        this.tipListener = listener;

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Read before the sleep, so the amount reflects the parameters at call time.
                BigDecimal suggestedAmount = parameters.getSuggestedAmount();
                Thread.sleep(mockConfiguration.getDelayLong());
                if (aborted) {
                    notifyAborted();
                    return null;
                }
                MockConfiguration.TippingAccessoryComponentBehavior behavior = mockConfiguration.getTippingAccessoryComponentBehavior();
                switch (behavior) {
                    case ENTERED:
                        // Worked example: with no suggested amount the tip becomes 1; if the total
                        // is requested and the transaction amount is 10, success reports 11
                        // instead of the tip alone.
                        if (suggestedAmount == null) {
                            suggestedAmount = BigDecimal.ONE;
                        }
                        if (parameters.isAskForTotalAmount()) {
                            suggestedAmount = parameters.getTransactionAmount().add(suggestedAmount);
                        }
                        notifySuccess(suggestedAmount);
                        break;
                    // A declined tip is reported through the aborted callback, the same one used
                    // for abort.
                    case NO_TIP:
                        notifyAborted();
                        break;
                    case ERROR:
                        notifyFailed(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong."));
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public boolean isBusy() {
        // Always false, even while a request is waiting out its delay.
        return false;
    }

}
