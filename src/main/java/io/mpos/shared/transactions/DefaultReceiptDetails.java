/*
 * Holds EMV data used on receipts: the application id and label, the authorization code, the
 * terminal verification result and the transaction status information. Values arrive through the
 * full constructor, the setters required by EmvTransactionData, or mergeWithReceiptDetails from
 * another EmvTransactionData. Fields that are never supplied stay null.
 */
package io.mpos.shared.transactions;

import io.mpos.receipts.impl.EmvTransactionData;

public class DefaultReceiptDetails implements EmvTransactionData {
    private String mApplicationId;
    private String mApplicationLabel;
    private String mAuthorizationCode;
    private String mTerminalVerificationResult;
    private String mTransactionStatusInformation;

    /**
     * Every field stays null until a setter or a merge supplies it.
     */
    public DefaultReceiptDetails() {
    }

    public DefaultReceiptDetails(String applicationId, String applicationLabel, String authorizationCode, String terminalVerificationResult, String transactionStatusInformation) {
        this.mApplicationId = applicationId;
        this.mApplicationLabel = applicationLabel;
        this.mAuthorizationCode = authorizationCode;
        this.mTerminalVerificationResult = terminalVerificationResult;
        this.mTransactionStatusInformation = transactionStatusInformation;
    }

    @Override
    public String getApplicationId() {
        return mApplicationId;
    }

    @Override
    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    @Override
    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    @Override
    public String getTerminalVerificationResult() {
        return mTerminalVerificationResult;
    }

    @Override
    public String getTransactionStatusInformation() {
        return mTransactionStatusInformation;
    }

    /**
     * Copies each of the five fields only when the source value is non-null, so merging partial
     * data from a later step keeps earlier values. For example, a source with only an
     * authorization code set replaces that code and changes nothing else. A null argument throws
     * NullPointerException on the first getter call.
     */
    public void mergeWithReceiptDetails(EmvTransactionData details) {
        if (details.getApplicationId() != null) {
            mApplicationId = details.getApplicationId();
        }

        if (details.getApplicationLabel() != null) {
            mApplicationLabel = details.getApplicationLabel();
        }

        if (details.getTerminalVerificationResult() != null) {
            mTerminalVerificationResult = details.getTerminalVerificationResult();
        }

        if (details.getTransactionStatusInformation() != null) {
            mTransactionStatusInformation = details.getTransactionStatusInformation();
        }

        if (details.getAuthorizationCode() != null) {
            mAuthorizationCode = details.getAuthorizationCode();
        }
    }

    @Override
    public void setApplicationId(String applicationId) {
        this.mApplicationId = applicationId;
    }

    @Override
    public void setApplicationLabel(String applicationLabel) {
        this.mApplicationLabel = applicationLabel;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
        this.mAuthorizationCode = authorizationCode;
    }

    @Override
    public void setTerminalVerificationResult(String terminalVerificationResult) {
        this.mTerminalVerificationResult = terminalVerificationResult;
    }

    @Override
    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.mTransactionStatusInformation = transactionStatusInformation;
    }

    @Override
    public String toString() {
        return "DefaultReceiptDetails{" +
                "mApplicationId='" + mApplicationId + '\'' +
                ", mApplicationLabel='" + mApplicationLabel + '\'' +
                ", mAuthorizationCode='" + mAuthorizationCode + '\'' +
                ", mTerminalVerificationResult='" + mTerminalVerificationResult + '\'' +
                ", mTransactionStatusInformation='" + mTransactionStatusInformation + '\'' +
                '}';
    }
}
