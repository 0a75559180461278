/*
 * Mirrors a full transaction as exchanged with the backend. It is a flat mutable bean of scalar
 * fields plus about a dozen nested detail DTOs for payment, processing, receipts, refunds,
 * clearing, card, shopper, previous transaction, DCC, verification and AVS data. Every field is
 * read and written through a plain getter and setter. The list and in-body service responses reuse
 * this class as their data, so a change to a field here changes the shape of both.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A transaction as the backend sends and receives it. The created date is required when a
 * transaction is read back.
 */
public class BackendTransactionDTO {

    String identifier;
    String customIdentifier;
    String groupIdentifier;
    String referencedTransactionIdentifier;
    String type;
    String internalTypeOverride;
    String status;
    BackendStatusDetailsDTO statusDetails;
    /**
     * BigDecimal keeps the amount exact and with its scale. toString prints it with BigDecimal's
     * own toString, for example 12.50.
     */
    BigDecimal amount;
    /**
     * A plain currency string, whereas the refund DTO uses the typed Currency.
     */
    String currency;
    String subject;
    String statementDescriptor;
    /**
     * A java.util.Date, unlike the offline DTOs, which keep created as a raw string.
     */
    Date created;
    /**
     * A primitive boolean, so it is false when never set or absent from the read JSON. Under
     * Jackson's default inclusion it is always written, as true or false.
     */
    boolean captured;
    String executeRoute;
    BackendTransactionDetailsDTO details;
    BackendPaymentDetailsDTO paymentDetails;
    BackendProcessingDetailsDTO processingDetails;
    BackendReceiptDetailsDTO receiptDetails;
    BackendRefundDetailsDTO refundDetails;
    BackendClearingDetailsDTO clearingDetails;
    BackendCardDetailsDTO cardDetails;
    BackendShopperDetailsDTO shopperDetails;
    BackendPreviousTransactionDTO previousTransaction;
    BackendDccDTO dccDetails;
    BackendTransactionVerificationResultsDTO verificationResults;
    /**
     * Optional address verification data. Its own class omits unset street or zip from the JSON.
     */
    BackendAvsDetailsDTO avsDetails;

    public BigDecimal getAmount() {
        return amount;
    }

    public BackendAvsDetailsDTO getAvsDetails() {
        return avsDetails;
    }

    public BackendCardDetailsDTO getCardDetails() {
        return cardDetails;
    }

    public BackendClearingDetailsDTO getClearingDetails() {
        return clearingDetails;
    }

    public Date getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public BackendDccDTO getDccDetails() {
        return dccDetails;
    }

    public BackendTransactionDetailsDTO getDetails() {
        return details;
    }

    public String getExecuteRoute() {
        return executeRoute;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getInternalTypeOverride() {
        return internalTypeOverride;
    }

    public BackendPaymentDetailsDTO getPaymentDetails() {
        return paymentDetails;
    }

    public BackendPreviousTransactionDTO getPreviousTransaction() {
        return previousTransaction;
    }

    public BackendProcessingDetailsDTO getProcessingDetails() {
        return processingDetails;
    }

    public BackendReceiptDetailsDTO getReceiptDetails() {
        return receiptDetails;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public BackendRefundDetailsDTO getRefundDetails() {
        return refundDetails;
    }

    public BackendShopperDetailsDTO getShopperDetails() {
        return shopperDetails;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public String getStatus() {
        return status;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public BackendTransactionVerificationResultsDTO getVerificationResults() {
        return verificationResults;
    }

    /**
     * The "is" prefix for a primitive boolean gives Jackson the bean property name captured.
     */
    public boolean isCaptured() {
        return captured;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAvsDetails(BackendAvsDetailsDTO avsDetails) {
        this.avsDetails = avsDetails;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public void setCardDetails(BackendCardDetailsDTO cardDetails) {
        this.cardDetails = cardDetails;
    }

    public void setClearingDetails(BackendClearingDetailsDTO clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public void setDccDetails(BackendDccDTO dccDetails) {
        this.dccDetails = dccDetails;
    }

    public void setDetails(BackendTransactionDetailsDTO details) {
        this.details = details;
    }

    public void setExecuteRoute(String executeRoute) {
        this.executeRoute = executeRoute;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setInternalTypeOverride(String internalTypeOverride) {
        this.internalTypeOverride = internalTypeOverride;
    }

    public void setPaymentDetails(BackendPaymentDetailsDTO paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public void setPreviousTransaction(BackendPreviousTransactionDTO previousTransaction) {
        this.previousTransaction = previousTransaction;
    }

    public void setProcessingDetails(BackendProcessingDetailsDTO processingDetails) {
        this.processingDetails = processingDetails;
    }

    public void setReceiptDetails(BackendReceiptDetailsDTO receiptDetails) {
        this.receiptDetails = receiptDetails;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setRefundDetails(BackendRefundDetailsDTO refundDetails) {
        this.refundDetails = refundDetails;
    }

    public void setShopperDetails(BackendShopperDetailsDTO shopperDetails) {
        this.shopperDetails = shopperDetails;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVerificationResults(BackendTransactionVerificationResultsDTO verificationResults) {
        this.verificationResults = verificationResults;
    }

    /**
     * Prints only identifier, type, status, amount and currency. Card, shopper and the other
     * nested details never appear in this text.
     */
    @Override
    public String toString() {
        // Null values are concatenated as the text "null". For example, identifier "t1" with
        // status null, amount 12.50 and currency "EUR" prints
        // BackendTransactionDTO{identifier='t1', type='null', status='null', amount=12.50,
        // currency='EUR'}.
        return "BackendTransactionDTO{identifier='" + identifier + "', type='" + type + "', status='" + status
                + "', amount=" + amount + ", currency='" + currency + "'}";
    }
}
