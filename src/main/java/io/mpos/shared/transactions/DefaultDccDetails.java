/*
 * Holds the DCC state of a transaction: the overall status, the detailed status, the lookup status
 * and the schemes it may apply to. It also holds the conversion result: converted amount and
 * currency, rate, markup and hint. A new instance starts as not available with no schemes.
 * fromSupportedSchemes or resetWithCandidates then set the candidate schemes and derive the
 * status, and mergeWithDccDetails folds in later updates. setStatusDetails derives mStatus from
 * the detailed status, so the two move together when set through it.
 */
package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;
import java.util.EnumSet;

public class DefaultDccDetails implements DccDetails {
    /**
     * The defaults describe a transaction with no DCC offer: no schemes, unknown lookup and
     * UNKNOWN converted currency. Amount, rate, markup and hint stay null.
     */
    private DccStatus mStatus = DccStatus.NOT_AVAILABLE;
    private EnumSet<PaymentDetailsScheme> mSupportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);
    private DccLookupStatus mLookupStatus = DccLookupStatus.UNKNOWN;
    private DccStatusDetails mStatusDetails = DccStatusDetails.NOT_AVAILABLE;
    private BigDecimal mConvertedAmount;
    private Currency mConvertedCurrency = Currency.UNKNOWN;
    private BigDecimal mRate;
    private BigDecimal mMarkup;
    private String mConversionHint;

    /**
     * Builds the instance through resetWithCandidates, so a null or empty set yields NOT_AVAILABLE
     * and a non-empty set yields NOT_APPLIED.
     */
    public static DefaultDccDetails fromSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        DefaultDccDetails dccDetails = new DefaultDccDetails();
        dccDetails.resetWithCandidates(supportedSchemes);
        return dccDetails;
    }

    @Override
    public String getConversionHint() {
        return mConversionHint;
    }

    @Override
    public BigDecimal getConvertedAmount() {
        return mConvertedAmount;
    }

    @Override
    public Currency getConvertedCurrency() {
        return mConvertedCurrency;
    }

    public DccLookupStatus getLookupStatus() {
        return mLookupStatus;
    }

    @Override
    public BigDecimal getMarkup() {
        return mMarkup;
    }

    @Override
    public BigDecimal getRate() {
        return mRate;
    }

    @Override
    public DccStatus getStatus() {
        return mStatus;
    }

    @Override
    public DccStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    /**
     * Returns the stored set itself, so changes the caller makes to it change this object.
     */
    public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
        return mSupportedSchemes;
    }

    /**
     * The argument must be a DefaultDccDetails, because it is cast to read the status details,
     * lookup status and schemes; any other DccDetails type throws ClassCastException. Each field
     * is replaced only when the update's value is non-null, so an update can never clear a field.
     * Status and status details are copied independently, not through setStatusDetails, so the
     * update's own status is kept as given. The conversion hint is not merged, and the schemes set
     * is taken by reference, so afterwards both objects share it.
     */
    public void mergeWithDccDetails(DccDetails updateDccDetails) {
        if ((((DefaultDccDetails) updateDccDetails).getStatusDetails()) != null) {
            mStatusDetails = ((DefaultDccDetails) updateDccDetails).getStatusDetails();
        }

        if (updateDccDetails.getConvertedAmount() != null) {
            mConvertedAmount = updateDccDetails.getConvertedAmount();
        }

        if (updateDccDetails.getConvertedCurrency() != null) {
            mConvertedCurrency = updateDccDetails.getConvertedCurrency();
        }

        if (updateDccDetails.getStatus() != null) {
            mStatus = updateDccDetails.getStatus();
        }

        if (((DefaultDccDetails) updateDccDetails).getLookupStatus() != null) {
            mLookupStatus = ((DefaultDccDetails) updateDccDetails).getLookupStatus();
        }

        if (updateDccDetails.getMarkup() != null) {
            mMarkup = updateDccDetails.getMarkup();
        }

        if (updateDccDetails.getRate() != null) {
            mRate = updateDccDetails.getRate();
        }

        if (((DefaultDccDetails) updateDccDetails).getSupportedSchemes() != null) {
            mSupportedSchemes = ((DefaultDccDetails) updateDccDetails).getSupportedSchemes();
        }
    }

    /**
     * A non-empty candidate set means DCC could apply but has not yet, which gives NOT_APPLIED. A
     * null or empty set gives NOT_AVAILABLE, and a null is replaced with an empty set, so the
     * schemes are non-null right after this call.
     */
    public void resetWithCandidates(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        if (supportedSchemes != null && !supportedSchemes.isEmpty()) {
            setStatusDetails(DccStatusDetails.NOT_APPLIED);
        } else {
            setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);
        }

        setSupportedSchemes(supportedSchemes);
    }

    public void setConversionHint(String conversionHint) {
        this.mConversionHint = conversionHint;
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        this.mConvertedAmount = convertedAmount;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        this.mConvertedCurrency = convertedCurrency;
    }

    public void setDccLookupStatus(DccLookupStatus dccLookupStatus) {
        this.mLookupStatus = dccLookupStatus;
    }

    public void setMarkup(BigDecimal markup) {
        this.mMarkup = markup;
    }

    public void setRate(BigDecimal rate) {
        this.mRate = rate;
    }

    /**
     * Derives mStatus from the detailed status on every call, which keeps the two consistent.
     */
    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.mStatusDetails = statusDetails;
        this.mStatus = DccStatus.fromStatusDetails(statusDetails);
    }

    public void setSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        this.mSupportedSchemes = supportedSchemes;
    }

    @Override
    public String toString() {
        return "DefaultDccDetails{" +
                "status=" + mStatus +
                ", mSupportedSchemes=" + mSupportedSchemes +
                ", mLookupStatus=" + mLookupStatus +
                ", mStatusDetails=" + mStatusDetails +
                ", mConvertedAmount=" + mConvertedAmount +
                ", mConvertedCurrency=" + mConvertedCurrency +
                ", mRate=" + mRate +
                ", mMarkup=" + mMarkup +
                ", mConversionHint=" + mConversionHint +
                '}';
    }
}
