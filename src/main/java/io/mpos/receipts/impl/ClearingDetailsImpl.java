/*
 * Holds the clearing details of a transaction in eight fields. They are set one at a time through
 * setters, or all at once by copyFrom, and read back through the ClearingDetails getters. The
 * fields are package-private, so code in the same package can also set them directly.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ClearingDetails;

import java.util.Date;

public class ClearingDetailsImpl implements ClearingDetails {

    String institute;
    String transactionIdentifier;
    String originalTransactionIdentifier;
    /**
     * Kept as a mutable Date reference; setCompleted and getCompleted store and return it without
     * copying.
     */
    Date completed;
    String authorizationCode;
    String merchantId;
    String terminalId;
    String statusText;

    /**
     * Overwrites every field from the source, nulls included, and a null source throws
     * NullPointerException at the first getter. copyFrom makes no copy of the Date itself, so both
     * objects may end up holding the same instance.
     */
    public void copyFrom(ClearingDetails fromDetails) {
        institute = fromDetails.getInstitute();
        transactionIdentifier = fromDetails.getTransactionIdentifier();
        originalTransactionIdentifier = fromDetails.getOriginalTransactionIdentifier();
        completed = fromDetails.getCompleted();
        authorizationCode = fromDetails.getAuthorizationCode();
        merchantId = fromDetails.getMerchantId();
        terminalId = fromDetails.getTerminalId();
        statusText = fromDetails.getStatusText();
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    @Override
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public Date getCompleted() {
        return completed;
    }

    @Override
    public String getInstitute() {
        return institute;
    }

    @Override
    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }
}
