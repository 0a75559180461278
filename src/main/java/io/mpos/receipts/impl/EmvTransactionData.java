/*
 * Paired getters and setters for five string values from a card transaction. Authorization code,
 * status information and verification result are among them, and no behaviour is attached.
 */
package io.mpos.receipts.impl;

public interface EmvTransactionData {

    String getApplicationId();
    void setApplicationId(String applicationId);

    String getApplicationLabel();
    void setApplicationLabel(String applicationLabel);

    String getAuthorizationCode();
    void setAuthorizationCode(String authorizationCode);

    String getTransactionStatusInformation();
    void setTransactionStatusInformation(String transactionStatusInformation);

    String getTerminalVerificationResult();
    void setTerminalVerificationResult(String terminalVerificationResult);
}
