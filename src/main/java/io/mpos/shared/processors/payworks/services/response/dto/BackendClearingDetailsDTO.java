/*
 * Mutable holder for seven strings and one Date, each with a getter and setter and no validation.
 * It defines no equals, hashCode or toString, so Object's identity-based versions apply.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Date;

public class BackendClearingDetailsDTO {

    String authorizationCode;
    /**
     * The only field that is not a string; it stays null until setCompleted is called.
     */
    Date completed;
    String institute;
    String merchantId;
    /**
     * Kept separate from transactionIdentifier; nothing in this class links or checks the two
     * values.
     */
    String originalTransactionIdentifier;
    String statusText;
    String terminalId;
    String transactionIdentifier;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public Date getCompleted() {
        return completed;
    }

    public String getInstitute() {
        return institute;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * Stores the caller's Date reference itself, and getCompleted returns that same object.
     * Changing the Date afterwards through either reference also changes what this holder reports.
     */
    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }
}
