/*
 * Exposes DCC conversion data as getters: hint, converted amount and currency, markup, rate,
 * status.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

public interface DccDetails {
    String getConversionHint();

    BigDecimal getConvertedAmount();

    Currency getConvertedCurrency();

    BigDecimal getMarkup();

    BigDecimal getRate();

    DccStatus getStatus();

    DccStatusDetails getStatusDetails();
}
