/*
 * Holds four EMV values for receipts as plain strings that are stored and returned without parsing
 * or validation. NON_NULL inclusion leaves any unset value out of the written JSON.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * EMV values printed on receipts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendReceiptDetailsEntityDTO {

    /**
     * The capitalized "ID" in the name carries into the getter and setter names, getApplicationID
     * and setApplicationID.
     */
    String applicationID;
    String applicationLabel;
    String terminalVerificationResult;
    String transactionStatusInformation;

    public String getApplicationID() {
        return applicationID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getTerminalVerificationResult() {
        return terminalVerificationResult;
    }

    public String getTransactionStatusInformation() {
        return transactionStatusInformation;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public void setTerminalVerificationResult(String terminalVerificationResult) {
        this.terminalVerificationResult = terminalVerificationResult;
    }

    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.transactionStatusInformation = transactionStatusInformation;
    }
}
