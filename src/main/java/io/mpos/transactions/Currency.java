package io.mpos.transactions;

/**
 * Currency codes named by their three-letter symbols, with UNKNOWN as the fallback for anything
 * unrecognised.
 */
public enum Currency {
    UNKNOWN,

    AED, // United Arab Emirates
    ARS, // Argentina
    AUD, // Australia
    AZN, // Azerbaijan
    BGN, // Bulgaria
    BHD, // Bahrain
    BRL, // Brazil
    CAD, // Canada
    CHF, // Switzerland
    CNY, // China
    COP, // Colombia
    CZK, // Czech Republic
    DKK, // Denmark

    EGP, // Egypt

    EUR, // Euro

    GBP, // United Kingdom
    GHS, // Ghana
    HKD, // Hong Kong
    HRK, // Croatia
    HUF, // Hungary

    ILS, // Israel
    INR, // India

    JPY, // Japan

    KRW, // South Korea
    KWD, // Kuwait

    MAD, // Morocco
    MXN, // Mexico
    MYR, // Malaysia

    NGN, // Nigeria
    NOK, // Norway
    NZD, // New Zealand

    OMR, // Oman

    PHP, // Philippines
    PKR, // Pakistan
    PLN, // Poland

    QAR, // Qatar

    RON, // Romania
    RSD, // Serbia
    RUB, // Russia

    SAR, // Saudi Arabia
    SEK, // Sweden
    SGD, // Singapore

    THB, // Thailand
    TND, // Tunisia
    TRY, // Turkey
    TWD, // Taiwan

    UAH, // Ukraine
    USD, // United States

    VND, // Vietnam

    ZAR; // South Africa

    /**
     * Never throws: a null or unlisted code gives UNKNOWN, so callers must check for it rather
     * than catch an exception.
     */
    public static Currency fromString(String currency) {
        if (currency == null) {
            return Currency.UNKNOWN;
        }
        try {
            // Matching is exact and case-sensitive, so "eur" or " EUR" gives UNKNOWN.
            return Currency.valueOf(currency);
        } catch (IllegalArgumentException e) {
            return Currency.UNKNOWN;
        }
    }

}
