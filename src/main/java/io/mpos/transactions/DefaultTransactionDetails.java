/*
 * Holds a transaction's application fee, included tip, metadata and tip-adjust status in mutable
 * fields behind the TransactionDetails getters, with a setter for each.
 * mergeWithTransactionDetails copies values from another instance into this one, and toString
 * prints all four fields.
 */
package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

public class DefaultTransactionDetails implements TransactionDetails {
    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    /**
     * Both the setter and the merge store the caller's map itself, so later changes to that map
     * show through getMetadata.
     */
    private Map<String, String> metadata;
    private TipAdjustStatus tipAdjustStatus;

    @Override
    public BigDecimal getApplicationFee() {
        return this.applicationFee;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return this.includedTipAmount;
    }

    @Override
    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    @Override
    public TipAdjustStatus getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    /**
     * Copies each non-null field of the argument into this object, so a null in the argument never
     * erases a value here. Example: this fee 1.50 with argument fee null keeps 1.50; argument fee
     * 2.00 replaces it.
     */
    public void mergeWithTransactionDetails(TransactionDetails originalDetails) {
        // Any other TransactionDetails implementation makes this cast throw ClassCastException, so
        // only this class can be merged.
        DefaultTransactionDetails originalCastedDetails = (DefaultTransactionDetails) originalDetails;

        if (originalCastedDetails.getApplicationFee() != null) {
            this.applicationFee = originalCastedDetails.getApplicationFee();
        }

        if (originalCastedDetails.getIncludedTipAmount() != null) {
            this.includedTipAmount = originalCastedDetails.getIncludedTipAmount();
        }

        if (originalCastedDetails.getMetadata() != null) {
            this.metadata = originalCastedDetails.getMetadata();
        }

        // The tip status is taken only while this object's status is UNKNOWN or null, so a status that is
        // already known is kept. A null status here is treated like UNKNOWN and is filled.
        if (originalCastedDetails.getTipAdjustStatus() != null
                && (this.tipAdjustStatus == null || this.tipAdjustStatus == TipAdjustStatus.UNKNOWN)) {
            // Example: ADJUSTABLE here with ADJUSTED in the argument stays ADJUSTABLE; UNKNOWN
            // here becomes ADJUSTED.
            this.tipAdjustStatus = originalCastedDetails.getTipAdjustStatus();
        }
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setTipAdjustStatus(TipAdjustStatus tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    @Override
    public String toString() {
        return "DefaultTransactionDetails{"
                + "applicationFee=" + applicationFee
                + ", includedTipAmount=" + includedTipAmount
                + ", metadata=" + metadata
                + ", tipAdjustStatus=" + tipAdjustStatus
                + "}";
    }
}
