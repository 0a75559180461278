/*
 * Value object with seven properties: a DccLookupStatus, a converted amount and its Currency, a
 * rate, a markup, a hint string and a DccStatusDetails. Equals, hashCode and toString each go over
 * all seven in the same order, and any of them may be null. The three BigDecimal fields are stored
 * exactly as given, with no rounding or scale change, and this affects how they compare.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;

public class BackendDccDTO {

    private DccLookupStatus lookupStatus;
    /**
     * A BigDecimal keeps its scale, so an amount parsed as 10.5 and one parsed as 10.50 are
     * different values here.
     */
    private BigDecimal convertedAmount;
    private Currency convertedCurrency;
    private BigDecimal rate;
    private BigDecimal markup;
    /**
     * Free text, stored without any format check.
     */
    private String conversionHint;
    private DccStatusDetails statusDetails;

    /**
     * Each field is compared with its own equals, and null matches only null. For the BigDecimal
     * fields this includes scale, so a convertedAmount of 1.0 against 1.00 returns false even
     * though the numbers are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendDccDTO that = ((BackendDccDTO) o);

        if (lookupStatus != null ? !lookupStatus.equals(that.lookupStatus) : that.lookupStatus != null) return false;
        if (convertedAmount != null ? !convertedAmount.equals(that.convertedAmount) : that.convertedAmount != null)
            return false;
        if (convertedCurrency != null ? !convertedCurrency.equals(that.convertedCurrency) : that.convertedCurrency != null)
            return false;
        if (rate != null ? !rate.equals(that.rate) : that.rate != null) return false;
        if (markup != null ? !markup.equals(that.markup) : that.markup != null) return false;
        if (conversionHint != null ? !conversionHint.equals(that.conversionHint) : that.conversionHint != null)
            return false;
        return statusDetails != null ? statusDetails.equals(that.statusDetails) : that.statusDetails == null;
    }

    public String getConversionHint() {
        return conversionHint;
    }

    public BigDecimal getConvertedAmount() {
        return convertedAmount;
    }

    public Currency getConvertedCurrency() {
        return convertedCurrency;
    }

    public DccLookupStatus getLookupStatus() {
        return lookupStatus;
    }

    public BigDecimal getMarkup() {
        return markup;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    /**
     * Multiplies by 31 before adding each field's hash, with null counting as 0. BigDecimal hashes
     * depend on scale, so 1.0 and 1.00 also give different results here, which keeps hashCode
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = lookupStatus != null ? lookupStatus.hashCode() : 0;
        result = 31 * result + (convertedAmount != null ? convertedAmount.hashCode() : 0);
        result = 31 * result + (convertedCurrency != null ? convertedCurrency.hashCode() : 0);
        result = 31 * result + (rate != null ? rate.hashCode() : 0);
        result = 31 * result + (markup != null ? markup.hashCode() : 0);
        result = 31 * result + (conversionHint != null ? conversionHint.hashCode() : 0);
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        return result;
    }

    public void setConversionHint(String conversionHint) {
        this.conversionHint = conversionHint;
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        this.convertedCurrency = convertedCurrency;
    }

    public void setLookupStatus(DccLookupStatus lookupStatus) {
        this.lookupStatus = lookupStatus;
    }

    public void setMarkup(BigDecimal markup) {
        this.markup = markup;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }

    /**
     * Every value is quoted, numbers included, and a BigDecimal prints through its own toString,
     * so a rate of 0.0000001 appears as rate='1E-7'.
     */
    @Override
    public String toString() {
        return "BackendDccDTO{" +
                "lookupStatus='" + lookupStatus + '\'' +
                ", convertedAmount='" + convertedAmount + '\'' +
                ", convertedCurrency='" + convertedCurrency + '\'' +
                ", rate='" + rate + '\'' +
                ", markup='" + markup + '\'' +
                ", conversionHint='" + conversionHint + '\'' +
                ", statusDetails='" + statusDetails + '\'' +
                '}';
    }
}
