/*
 * Turns the digit typed at a number prompt into a credit or debit response for an
 * InteractionCreditDebitSelectionListener. A valid key ends the exchange. Anything else calls
 * requestCreditDebitSelection again with this same listener, so the prompt repeats.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;

/**
 * Maps the single-digit answer from the number prompt to a credit or debit choice.
 */
final class MiuraCreditDebitSelectionListener implements AskForNumberListener {
    /**
     * Needed both to reach mAccessory and to restart the prompt on invalid input.
     */
    private MiuraInteractionModule module;
    private InteractionCreditDebitSelectionListener listener;

    MiuraCreditDebitSelectionListener(MiuraInteractionModule module, InteractionCreditDebitSelectionListener listener) {
        this.module = module;
        this.listener = listener;
    }

    @Override
    public final void aborted() {
        // All callbacks tolerate a null listener, but success still re-prompts when the input is
        // invalid.
        if (this.listener != null) {
            this.listener.aborted((MiuraPaymentAccessory) this.module.mAccessory);
        }
    }

    /**
     * Errors are passed on unchanged. A failure never triggers a retry; only an unrecognized entry
     * does.
     */
    @Override
    public final void failure(MposError error) {
        if (this.listener != null) {
            this.listener.failure((MiuraPaymentAccessory) this.module.mAccessory, error);
        }
    }

    /**
     * Matching is exact, so "01", " 1" or an empty string count as invalid and re-prompt. A null
     * number throws NullPointerException.
     */
    @Override
    public final void success(String number) {
        // Key "1" means credit and "2" means debit.
        if (number.equals("1")) {
            if (this.listener != null) {
                this.listener.success((MiuraPaymentAccessory) this.module.mAccessory, TransactionActionCreditDebitSelectionResponse.Type.CREDIT);
            }
        } else if (number.equals("2")) {
            // As in the credit branch, a null listener turns a valid choice into a silent no-op.
            if (this.listener != null) {
                this.listener.success((MiuraPaymentAccessory) this.module.mAccessory, TransactionActionCreditDebitSelectionResponse.Type.DEBIT);
            }
        } else {
            // Any other entry starts the prompt again with the same listener. This repeats until a
            // valid key, an abort or a failure.
            this.module.requestCreditDebitSelection(this.listener);
        }
    }

}
