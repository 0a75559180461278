/*
 * Wraps a Country with its ISO number, name and currency, read from a JSON asset into one static
 * map that all instances share. Every entry point calls init first, so the map is filled on first
 * use. init is synchronized, so concurrent first callers trigger a single load. The constructor
 * fails fast with a runtime error when the country is null or has no entry, which lets the getters
 * read countryMetadata without null checks.
 */
package io.mpos.shared.transactions;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.util.Map;

public class CountryWrapper {

    private static final String COUNTRY_ASSET_REFERENCE = "generic/countries.json";

    /**
     * Null until the first init call, then keyed by Country for the rest of the process.
     */
    private static Map<Country, CountryData> AVAILABLE_COUNTRY_METADATA;

    private Country country;

    private CountryData countryMetadata;

    public CountryWrapper(Country country) {
        init();

        // The null check runs after init, so a null argument still causes the asset to be loaded
        // before the error is thrown.
        if (country == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Trying to create country metdata without valid reference"));
        }

        this.country = country;
        this.countryMetadata = AVAILABLE_COUNTRY_METADATA.get(country);

        if (countryMetadata == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "No country information available for " + country.name()));
        }
    }

    public static Currency currencyForCountry(Country country) {
        init();

        // A null or unlisted country throws from the constructor rather than giving UNKNOWN. Only
        // a listed country whose currency is null maps to UNKNOWN.
        Currency returnCurrency = new CountryWrapper(country).getCurrency();

        if (returnCurrency == null) {
            returnCurrency = Currency.UNKNOWN;
        }

        return returnCurrency;
    }

    public static Currency currencyForCountryIsoNumber(int countryIsoNumber) {
        init();

        Currency returnCurrency = Currency.UNKNOWN;

        // Scans the map linearly and stops at the first entry whose isoNumber equals the argument.
        // No match, or a matching entry with a null currency, yields UNKNOWN. If two entries share
        // a number, the map's iteration order decides which one wins.
        for (Map.Entry<Country, CountryData> countryDataEntry : AVAILABLE_COUNTRY_METADATA.entrySet()) {
            CountryData countryData = countryDataEntry.getValue();

            if (countryData.isoNumber != countryIsoNumber) {
                continue;
            }

            if (countryData.currency == null) {
                returnCurrency = Currency.UNKNOWN;
            } else {
                returnCurrency = countryData.currency;
            }
            break;
        }

        return returnCurrency;
    }

    static synchronized void init() {
        if (AVAILABLE_COUNTRY_METADATA == null) {
            AVAILABLE_COUNTRY_METADATA = AssetsHandler.getInstance().mapJSONAssetGeneric(COUNTRY_ASSET_REFERENCE, Country.class, CountryData.class);
        }
    }

    public Currency getCurrency() {
        return countryMetadata.currency;
    }

    public String getIsoCode() {
        return country.name();
    }

    public int getIsoNumber() {
        return countryMetadata.isoNumber;
    }

    public String getName() {
        return countryMetadata.name;
    }

    public static class CountryData {

        public int isoNumber;
        public String name;
        public Currency currency;

    }

}
