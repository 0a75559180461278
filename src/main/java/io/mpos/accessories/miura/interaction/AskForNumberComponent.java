/*
 * Asks the user to type a number on the Miura terminal, optionally showing an amount with its
 * currency, and returns the entered string. start resolves prompt codes, derives the currency code
 * and exponent when an amount is shown, configures a NumericInputOperation and adds it to the
 * accessory chain. The operation's callbacks remove it from the chain and end through
 * finishAfterIdle and notifyResult, which clear state and pick the listener call. abort queues an
 * AbortChainHandler when the operation exists, and otherwise ends the task itself as aborted.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.prompts.PromptCodes;
import io.mpos.accessories.miura.chain.AbortChainHandler;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.chain.NumericInputOperation;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.NumberEntryListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public final class AskForNumberComponent implements InteractionTask {
    MiuraPaymentAccessory accessory;
    private AskForNumberInteractionParameters parameters;

    private boolean active;
    private boolean aborting;
    private AskForNumberListener listener;

    private NumericInputOperation numberHandler;

    public AskForNumberComponent(MiuraPaymentAccessory accessory, AskForNumberInteractionParameters parameters, AskForNumberListener listener) {
        this.accessory = accessory;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * Priority is error, then number, then aborted; a null number with no error means the entry
     * was cancelled or aborted.
     */
    final void notifyResult(String number, MposError error) {
        active = false;
        aborting = false;
        numberHandler = null;

        if (error != null) {
            listener.failure(error);
        } else if (number != null) {
            listener.success(number);
        } else {
            listener.aborted();
        }
    }

    /**
     * Delivers the captured input and error after restoring the idle screen if asked; a failure to
     * show the idle screen does not change the reported result.
     */
    final void finishAfterIdle(final String input, final MposError error) {
        if (!parameters.isShowIdleScreen()) {
            notifyResult(input, error);
            return;
        }

        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                notifyResult(input, error);
            }

            @Override
            public final void failure(Accessory accessory, MposError displayError) {
                notifyResult(input, error);
            }
        });
    }

    @Override
    public final void start() {
        active = true;
        final int[] prompts = PromptCodes.getCodes(parameters.getInteractionPrompt(), parameters.getPromptIndexes(), parameters.isDisplayAmount());
        // Missing prompt codes end the task at once with an accessory error, before any handler is
        // built.
        if (prompts == null) {
            finishAfterIdle(null, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The prompts cannot be null"));
            return;
        }

        final Integer integerDigits = parameters.getIntegerDigits();
        final Integer fractionDigits = parameters.getFractionDigits();
        final BigDecimal defaultNumber = parameters.getDefaultNumber();
        final boolean autoConfirm = parameters.isAutoConfirm();

        String isoCurrencyCode = null;
        String exponent = null;
        BigDecimal amount = null;

        if (parameters.isDisplayAmount()) {
            amount = parameters.getAmount();

            Currency currency = parameters.getCurrency();
            CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, accessory.getLocale());

            isoCurrencyCode = Integer.toString(currencyWrapper.getIsoNumber());
            // An explicit fractionDigits overrides the currency exponent: with fractionDigits 3
            // the exponent is "3" whatever the currency, and with null it falls back to the
            // currency's own exponent.
            exponent = Integer.toString(fractionDigits == null ? currencyWrapper.getExponent() : fractionDigits);
        }
        // No operation is added if an abort is already under way.
        if (aborting) {
            return;
        }

        numberHandler = new NumericInputOperation(accessory, prompts, accessory.getLocale(), new NumberEntryListener() {
            @Override
            public final void onSuccess(AbstractChainHandler handler, String value) {
                accessory.removeChainHandler(handler);
                finishAfterIdle(value, null);
            }

            @Override
            public final void onCancelled(AbstractChainHandler handler) {
                accessory.removeChainHandler(handler);
                // A cancel is reported with neither value nor error, so notifyResult calls
                // aborted.
                finishAfterIdle(null, null);
            }

            @Override
            public final void onFailure(AbstractChainHandler handler, MposError error) {
                accessory.removeChainHandler(handler);
                finishAfterIdle(null, error);
            }
        });

        // Settings are applied before addAndSetupChainHandler, so the operation is configured when
        // it is set up; amount, currency code and exponent stay null unless an amount is
        // displayed.
        numberHandler.setDigits(integerDigits, fractionDigits);
        numberHandler.setAutoConfirm(autoConfirm);
        numberHandler.setDefaultNumber(defaultNumber);
        numberHandler.setDisplayAmount(amount, isoCurrencyCode, exponent);
        accessory.addAndSetupChainHandler(numberHandler);
    }

    @Override
    public final boolean isBusy() {
        return active;
    }

    @Override
    public final void abort() {
        if (!active) {
            return;
        }

        if (aborting) {
            return;
        }
        aborting = true;

        // The component is not reset on this path; it stays active until numberHandler's listener
        // reports, and the abort handler only removes itself.
        if (numberHandler != null) {
            final AbortChainHandler abortHandler = new AbortChainHandler(accessory, new ChainHandlerListener() {
                @Override
                public final void onFailure(AbstractChainHandler handler, MposError error) {
                    accessory.removeChainHandler(handler);
                }

                @Override
                public final void onSuccess(AbstractChainHandler handler) {
                    accessory.removeChainHandler(handler);
                }
            });
            accessory.addAndSetupChainHandler(abortHandler);
        } else {
            // No operation was created yet, so the task ends here as aborted.
            finishAfterIdle(null, null);
        }
    }
}
