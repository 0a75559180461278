/*
 * Wraps a Currency with its ISO number, name and exponent, read lazily from a JSON asset into one
 * shared static map, and formats amounts for that currency. The load and the constructor checks
 * follow the same pattern as for countries: a null or unlisted currency throws. All formatting
 * goes through formatAmount, which uses the wrapper's locale (the default locale unless one is
 * given) and the currency's exponent as the fixed number of fraction digits.
 */
package io.mpos.shared.transactions;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public class CurrencyWrapper {

    private static final String CURRENCY_ASSET_REFERENCE = "generic/currencies.json";

    private static Map<Currency, CurrencyData> AVAILABLE_CURRENCY_METADATA;

    private Locale locale;

    private Currency currency;

    private CurrencyData currencyMetadata;

    public CurrencyWrapper(Currency currency) {
        this(currency, Locale.getDefault());
    }

    public CurrencyWrapper(Currency currency, Locale locale) {
        init();

        if (currency == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Trying to create currency metdata without valid reference"));
        }

        this.currency = currency;
        this.currencyMetadata = AVAILABLE_CURRENCY_METADATA.get(currency);
        this.locale = locale;

        if (currencyMetadata == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "No currency information available for " + currency.name()));
        }
    }

    static synchronized void init() {
        if (AVAILABLE_CURRENCY_METADATA == null) {
            AVAILABLE_CURRENCY_METADATA = AssetsHandler.getInstance().mapJSONAssetGeneric(CURRENCY_ASSET_REFERENCE, Currency.class, CurrencyData.class);
        }
    }

    /**
     * Pins both minimum and maximum fraction digits to the exponent and rounds half up, with
     * grouping on. For example, under an English locale with exponent 2, 1234.565 gives
     * "1,234.57"; with exponent 0 the same amount gives "1,235".
     */
    public String formatAmount(BigDecimal amount) {
        int precision = getExponent();

        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
        formatter.setMinimumFractionDigits(precision);
        formatter.setMaximumFractionDigits(precision);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setGroupingUsed(true);

        return formatter.format(amount);
    }

    /**
     * The ISO code is the constant's name, appended after a single space, so the result has the
     * form "1,234.57 " followed by that code.
     */
    public String formatAmountAndCurrency(BigDecimal amount) {
        return formatAmount(amount) + " " + getIsoCode();
    }

    /**
     * Removes every non-digit character, including grouping and decimal separators and any minus
     * sign. For example, "1,234.57" becomes "123457" and -5.00 becomes "500". The digits equal the
     * amount in minor units only because the exponent fixes how many fraction digits there are.
     */
    public String formatAmountOnlyDigits(BigDecimal amount) {
        return formatAmount(amount).replaceAll("[^0-9]", "");
    }

    public int getExponent() {
        return currencyMetadata.exponent;
    }

    public String getIsoCode() {
        return currency.name();
    }

    public int getIsoNumber() {
        return currencyMetadata.isoNumber;
    }

    public String getName() {
        return currencyMetadata.name;
    }

    public static class CurrencyData {

        public int isoNumber;
        public String name;
        public int exponent;

    }

}
