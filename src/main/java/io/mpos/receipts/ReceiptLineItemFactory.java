/*
 * Creates receipt line items that pair a key with a localized label and a value, formatting dates,
 * times and amounts. Value items also try to replace the raw value with a localized one from the
 * localization's value table, keyed first by the item key's name and then by the raw value.
 */
package io.mpos.receipts;

import io.mpos.receipts.impl.ReceiptLineItemImpl;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class ReceiptLineItemFactory {

    private final Locale locale;
    private final ReceiptLocalization localization;

    public ReceiptLineItemFactory(final Locale locale, final ReceiptLocalization localization) {
        this.locale = locale;
        this.localization = localization;
    }

    public ReceiptLineItem createDateItem(long timestamp) {
        final Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(timestamp);
        String dateString = SimpleDateFormat.getDateInstance().format(calendar.getTime());
        return createItem(ReceiptLineItemKey.DATE, dateString);
    }

    /**
     * Formatting of the amount and currency is delegated to CurrencyWrapper with this factory's
     * locale.
     */
    public ReceiptLineItem createAmountItem(ReceiptLineItemKey key, Currency currency, BigDecimal amount) {
        String amountString = new CurrencyWrapper(currency, locale).formatAmountAndCurrency(amount);
        return createItem(key, amountString);
    }

    /**
     * The label is looked up by the key's name. getLabels() is used without a null check, unlike
     * getValues() in createValueItem.
     */
    public ReceiptLineItem createItem(ReceiptLineItemKey key, String value) {
        final String label = this.localization.getLabels().get(key.getName());
        return new ReceiptLineItemImpl(key, label, value);
    }

    public ReceiptLineItem createTimeItem(long timestamp) {
        final Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(timestamp);
        String timeString = SimpleDateFormat.getTimeInstance().format(calendar.getTime());
        return createItem(ReceiptLineItemKey.TIME, timeString);
    }

    /**
     * Falls back to the raw value when there is no values table, no table for this key, or no
     * entry for the value. Example: for STATUS_TEXT with value APPROVED, an entry for APPROVED in
     * that key's table supplies the printed text; otherwise APPROVED itself is printed.
     */
    public ReceiptLineItem createValueItem(ReceiptLineItemKey key, String value) {
        Map<String, String> keySpecificLocalizedValues = null;
        if (this.localization.getValues() != null) {
            keySpecificLocalizedValues = this.localization.getValues().get(key.getName());
        }
        if (keySpecificLocalizedValues != null && keySpecificLocalizedValues.containsKey(value)) {
            return createItem(key, keySpecificLocalizedValues.get(value));
        }
        return createItem(key, value);
    }

}
