/*
 * Asks the accessory user to enter a number and reports the outcome to a NumberEntryListener. The
 * setters for digit counts, default number, display amount and auto-confirm must be called before
 * start. start fills defaults, formats the numbers as text and sends one numeric data command with
 * the prompt indexes. handleResponse then reports a cancel, an error or the entered value, checked
 * in that order.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.NumberEntryListener;
import io.mpos.accessories.miura.messages.apdu.GetNumericDataCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetNumeric;
import io.mpos.shared.errors.DefaultMposError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class NumericInputOperation extends AbstractChainHandler {

    /**
     * Passed unchanged into the command at start.
     */
    private int[] promptIndexes;
    private BigDecimal defaultNumber;

    /**
     * Null until setDigits; start replaces null with 6 integer and 0 fraction digits and stores
     * them back, so a second start reuses those values.
     */
    private Integer integerDigits;
    private Integer fractionDigits;

    private BigDecimal displayAmount;
    private String currencyExponent;
    private String currencyCode;

    /**
     * Forwarded to the command; stays false when setAutoConfirm is never called.
     */
    private boolean autoConfirm;

    private NumberEntryListener numberEntryListener;

    public NumericInputOperation(MiuraPaymentAccessory paymentAccessory, int[] promptIndexes, Locale locale, NumberEntryListener numberEntryListener) {
        super(paymentAccessory, null);
        this.numberEntryListener = numberEntryListener;
        this.promptIndexes = promptIndexes;
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        // numberEntryListener is called without a null check here and in handleResponse, so it must not be
        // null.
        numberEntryListener.onFailure(this, defaultMposError);
    }

    public final void setDigits(Integer integerDigits, Integer fractionalDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionalDigits;
    }

    public final void setDefaultNumber(BigDecimal defaultNumber) {
        this.defaultNumber = defaultNumber;
    }

    public final void setDisplayAmount(BigDecimal displayAmount, String currencyCode, String currencyExponent) {
        this.displayAmount = displayAmount;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
    }

    public final void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraResponseGetNumeric.class
        };
    }

    @Override
    public final void start() {
        integerDigits = integerDigits == null ? 6 : integerDigits;
        fractionDigits = fractionDigits == null ? 0 : fractionDigits;

        // byteValue keeps only the low eight bits, so the digit counts are expected to fit in a
        // byte.
        final byte integers = integerDigits.byteValue();
        final byte fracs = fractionDigits.byteValue();
        // The default number is truncated to the fraction digits, so 12.349 with 2 digits becomes
        // 12.34.
        String defaultNumberText = defaultNumber != null ? defaultNumber.setScale(fractionDigits, RoundingMode.DOWN).toString() : null;

        String displayAmountText = null;
        // The amount is sent only when the currency code, its exponent and the amount are all set.
        if (currencyExponent != null && currencyCode != null && displayAmount != null) {
            // The currency exponent must parse as an integer, the number of decimals; a value that
            // does not parse throws NumberFormatException here.
            int exponent = Integer.parseInt(currencyExponent);
            // The amount is truncated to the currency exponent: with exponent "0", 15.99 becomes
            // "15". The exponent string itself is also sent unchanged.
            displayAmountText = displayAmount.setScale(exponent, RoundingMode.DOWN).toString();
        }

        GetNumericDataCommand getNumericDataCommand = new GetNumericDataCommand(integers, fracs, defaultNumberText, displayAmountText, currencyCode, currencyExponent, true, autoConfirm, promptIndexes);
        io.mpos.accessories.miura.messages.FramedCommand frames = getNumericDataCommand.toFrames();

        accessory.sendData(frames.serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetNumeric) {
            MiuraResponseGetNumeric response = (MiuraResponseGetNumeric) m;

            // Cancellation is checked first, so a cancelled response is reported as cancelled even
            // if it also carries an error.
            if (response.isCancelled()) {
                // short-circuiting, no further error handling
                numberEntryListener.onCancelled(this);
                return;
            }

            if (response.getError() != null) {
                numberEntryListener.onFailure(this, response.getError());
                return;

            }

            // No status check is made here; any response that is neither cancelled nor carries an
            // error counts as success with getValue.
            numberEntryListener.onSuccess(this, response.getValue());
        }
    }

}
