/*
 * Asks the cardholder for a tip or a total amount on the Miura accessory by chaining calls on an
 * interaction component. The chain runs an optional add-tip confirmation, then number entry, then
 * an optional total confirmation, then an idle screen before the result reaches the listener. The
 * busy, cancelled and listener fields are shared across the asynchronous callbacks, and reset
 * clears them together once the listener has been told. abort sets cancelled and either aborts the
 * running interaction or finishes at once; later steps check cancelled and end the flow.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.InteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.prompts.EntryOption;
import io.mpos.accessories.miura.prompts.PromptMapper;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public final class TippingComponent implements TippingAccessoryComponent {
    private MiuraPaymentAccessory accessory;
    private boolean busy;
    /**
     * Set by abort and kept true until reset, so the entry and confirmation steps finish instead
     * of prompting again.
     */
    private boolean cancelled;
    private InteractionComponent interaction;
    /**
     * Package-private because the anonymous callbacks read it; it is null after reset, and every
     * callback checks for null before notifying.
     */
    AskForTipListener2 listener;

    public TippingComponent(MiuraPaymentAccessory accessory, InteractionComponent interaction) {
        this.accessory = accessory;
        this.interaction = interaction;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public final boolean isBusy() {
        return this.busy;
    }

    /**
     * Returns the component to idle so askForTip can run again; called only after the listener has
     * been notified.
     */
    final void reset() {
        this.busy = false;
        this.cancelled = false;
        this.listener = null;
    }

    @Override
    public final void abort() {
        // Nothing is aborted when no request is running, and a second abort while already
        // cancelled is ignored.
        if (!this.busy) {
            return;
        }
        if (!this.cancelled) {
            this.cancelled = true;
            // A busy interaction is aborted, and its aborted callback then goes through
            // showIdleAndFinish. Otherwise no interaction is running, so the flow finishes here
            // with the abort outcome.
            if (this.interaction.isBusy()) {
                this.interaction.abort();
            } else {
                showIdleAndFinish(null, null);
            }
        }
    }

    @Override
    public final void askForTip(AskForTipParameters params, AskForTipListener2 listener) {
        // A second request fails with ACCESSORY_BUSY and leaves the running request and its
        // listener untouched.
        if (this.busy) {
            if (listener != null) {
                listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Asking for tip already in progress!"));
            }
            return;
        }
        this.busy = true;
        this.listener = listener;
        // Without the add-tip confirmation screen, the flow goes straight to number entry.
        // Otherwise the cardholder first confirms adding a tip to the formatted transaction
        // amount.
        if (!params.isShowAddTipConfirmationScreen()) {
            requestTipEntry(params);
            return;
        }
        BigDecimal amount = params.getTransactionAmount();
        Currency currency = params.getCurrency();
        confirmTip(LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(LocalizationPrompt.ASKING_FOR_TIP_CONFIRMATION).initFromPaymentAccessory(this.accessory).arguments(new CurrencyWrapper(currency).formatAmountAndCurrency(amount)).build()), params);
    }

    private void requestTipEntry(final AskForTipParameters parameters) {
        if (this.cancelled) {
            showIdleAndFinish(null, null);
            return;
        }
        Integer integerDigits = parameters.getIntegerDigits();
        Integer fractionDigits = parameters.getFractionDigits();
        // Both digit limits are replaced when either one is missing. For example, with integer
        // digits 4 and no fraction digits, entry allows 6 integer digits and the currency's
        // exponent, such as 2.
        if (integerDigits == null || fractionDigits == null) {
            integerDigits = Integer.valueOf(6);
            fractionDigits = new CurrencyWrapper(parameters.getCurrency(), this.accessory.getLocale()).getExponent();
        }
        BigDecimal suggestedAmount = parameters.getSuggestedAmount();
        // When zero defaults to the transaction amount and no suggestion is given, the entry
        // starts prefilled with 0.
        if (parameters.isZeroAmountDefaultsToTransactionAmount() && parameters.getSuggestedAmount() == null) {
            suggestedAmount = BigDecimal.ZERO;
        }
        int[] promptCodes = null;
        InteractionPrompt prompt = parameters.isAskForTotalAmount() ? InteractionPrompt.ENTER_TOTAL_AMOUNT : InteractionPrompt.ENTER_TIP;
        if (prompt != null) {
            // Display lines: amount entry, an empty line, then the prompt text
            int promptCode = PromptMapper.map(prompt).getId();
            promptCodes = new int[]{EntryOption.AMOUNT.getId(), EntryOption.EMPTY.getId(), promptCode};
        }
        // autoConfirm and showIdleScreen are off because the flow chains further screens and shows
        // the idle screen itself in showIdleAndFinish.
        this.interaction.askForNumber(new InteractionParameters.Builder().askForNumber(promptCodes).numberFormat(integerDigits, fractionDigits).defaultNumber(suggestedAmount).displayAmountOnTop(parameters.getTransactionAmount(), parameters.getCurrency()).autoConfirm(false).showIdleScreen(false).build(), new AskForNumberListener() {
            @Override
            public final void aborted() {
                TippingComponent.this.showIdleAndFinish(null, null);
            }

            @Override
            public final void failure(MposError error) {
                TippingComponent.this.showIdleAndFinish(null, error);
            }

            @Override
            public final void success(String result) {
                // The entry string is parsed as a decimal; in tip mode it is the tip, and in
                // total-amount mode it is the total.
                final BigDecimal selectedTip = new BigDecimal(result);
                if (!parameters.isAskForTotalAmount()) {
                    if (parameters.isShowTotalAmountConfirmationScreen()) {
                        // Tip mode confirms the sum. For example, a 10.00 transaction with 2.50
                        // entered asks to confirm 12.50, and OK then reports 2.50, the tip rather
                        // than the sum.
                        TippingComponent.this.confirmTotal(TippingComponent.this.buildConfirmationText(parameters.getTransactionAmount().add(selectedTip), parameters.getCurrency(), LocalizationPrompt.ASKING_FOR_TOTAL_AMOUNT_CONFIRMATION), parameters, selectedTip);
                    } else {
                        TippingComponent.this.showIdleAndFinish(selectedTip, null);
                    }
                } else if (parameters.isZeroAmountDefaultsToTransactionAmount() && selectedTip.compareTo(BigDecimal.ZERO) == 0) {
                    // In total mode, a zero entry with the zero-defaults flag set asks again,
                    // using parameters built from the current ones and the transaction amount.
                    TippingComponent.this.requestTipEntry(new AskForTipParameters(parameters, parameters.getTransactionAmount()));
                } else if (selectedTip.compareTo(parameters.getTransactionAmount()) < 0) {
                    // A total below the transaction amount is rejected and asked for again
                    TippingComponent.this.requestTipEntry(new AskForTipParameters(parameters, BigDecimal.ZERO));
                } else if (parameters.isShowTotalAmountConfirmationScreen()) {
                    // Total mode confirms and reports the entered total itself. With a 10.00
                    // transaction, an entry of 9.00 is asked for again, while 12.00 is confirmed
                    // and reported as 12.00.
                    TippingComponent.this.confirmTotal(TippingComponent.this.buildConfirmationText(selectedTip, parameters.getCurrency(), LocalizationPrompt.ASKING_FOR_TOTAL_AMOUNT_CONFIRMATION), parameters, selectedTip);
                } else {
                    TippingComponent.this.showIdleAndFinish(selectedTip, null);
                }
            }
        });
    }

    /**
     * Formats the amount with its currency and centres the localized prompt into display lines for
     * a confirmation screen.
     */
    private String[] buildConfirmationText(BigDecimal amount, Currency currency, LocalizationPrompt localizationPrompt) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(localizationPrompt).initFromPaymentAccessory(this.accessory).arguments(new CurrencyWrapper(currency).formatAmountAndCurrency(amount)).build());
    }

    private void confirmTotal(String[] message, final AskForTipParameters parameters, final BigDecimal total) {
        // An abort that arrived between screens ends the flow here instead of opening a new
        // confirmation.
        if (this.cancelled) {
            showIdleAndFinish(null, null);
        } else {
            this.interaction.askForConfirmation(new InteractionParameters.Builder().askForConfirmation(message).showIdleScreen(false).build(), new AskForConfirmationListener() {
                @Override
                public final void aborted() {
                    TippingComponent.this.showIdleAndFinish(null, null);
                }

                @Override
                public final void failure(MposError error) {
                    TippingComponent.this.showIdleAndFinish(null, error);
                }

                @Override
                public final void success(ConfirmationKey result) {
                    switch (result) {
                        case OK:
                            TippingComponent.this.showIdleAndFinish(total, null);
                            return;
                        case CANCEL:
                            // Cancelling the total returns to the add-tip question if that screen
                            // is enabled; otherwise it returns straight to number entry with the
                            // same parameters.
                            if (parameters.isShowAddTipConfirmationScreen()) {
                                BigDecimal amount = parameters.getTransactionAmount();
                                Currency currency = parameters.getCurrency();
                                TippingComponent.this.confirmTip(TippingComponent.this.buildConfirmationText(amount, currency, LocalizationPrompt.ASKING_FOR_TIP_CONFIRMATION), parameters);
                                return;
                            }
                            TippingComponent.this.requestTipEntry(parameters);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    /**
     * Handles the add-tip question: OK moves on to number entry, and CANCEL finishes as aborted
     * with no amount reported.
     */
    private void confirmTip(String[] message, final AskForTipParameters parameters) {
        if (this.cancelled) {
            showIdleAndFinish(null, null);
        } else {
            this.interaction.askForConfirmation(new InteractionParameters.Builder().askForConfirmation(message).showIdleScreen(false).build(), new AskForConfirmationListener() {
                @Override
                public final void aborted() {
                    TippingComponent.this.showIdleAndFinish(null, null);
                }

                @Override
                public final void failure(MposError error) {
                    TippingComponent.this.showIdleAndFinish(null, error);
                }

                @Override
                public final void success(ConfirmationKey result) {
                    switch (result) {
                        case OK:
                            TippingComponent.this.requestTipEntry(parameters);
                            return;
                        case CANCEL:
                            TippingComponent.this.showIdleAndFinish(null, null);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    // Neither an amount nor an error means the tip entry was aborted
    private void showIdleAndFinish(final BigDecimal amount, final MposError error) {
        // The idle screen is shown before any outcome is reported. If showing it fails, that error
        // is reported in place of the amount or the abort.
        this.interaction.displayIdleScreen(new GenericInteractionComponentListener() {
            @Override
            public final void success() {
                if (amount == null && error == null) {
                    if (TippingComponent.this.listener != null) {
                        TippingComponent.this.listener.aborted();
                    }
                    // reset runs after the listener call, so busy is still set while the listener
                    // runs, and an askForTip from inside that callback is rejected.
                    TippingComponent.this.reset();
                } else if (error != null) {
                    TippingComponent.this.failTip(error);
                } else {
                    if (TippingComponent.this.listener != null) {
                        TippingComponent.this.listener.success(amount);
                    }
                    TippingComponent.this.reset();
                }
            }

            @Override
            public final void failure(MposError error) {
                TippingComponent.this.failTip(error);
            }
        });
    }

    /**
     * Common failure path for entry errors and idle-screen errors; it clears state only after
     * notifying the listener.
     */
    private void failTip(MposError error) {
        if (this.listener != null) {
            this.listener.failure(error);
        }
        reset();
    }
}
