/*
 * Carries the parameters of one transaction registration as a Jackson bean whose properties are
 * read through its public getters. The class-level NON_NULL rule drops every property that is
 * null, so a field that is never set is left out of the JSON instead of being sent as null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.mpos.transactions.TransactionWorkflowType;
import java.math.BigDecimal;

/**
 * Parameters a transaction is registered with. Auto capture is only sent for charges.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionRegistrationDTO {

    /**
     * Kept as BigDecimal so the amount keeps its exact decimal digits instead of a binary
     * floating-point approximation.
     */
    BigDecimal amount;
    String currency;
    String type;
    String customIdentifier;
    String referencedTransactionIdentifier;
    String subject;
    String statementDescriptor;
    BackendTransactionDetailsDTO details;
    /**
     * Boxed rather than primitive so it can stay null and be dropped by the NON_NULL rule; a
     * primitive boolean would always be written as true or false.
     */
    Boolean autoCapture;
    String mode;
    /**
     * Typed as the SDK's workflow enum rather than a String like the other fields; Jackson turns
     * it into its JSON form during serialization.
     */
    TransactionWorkflowType workflow;

    /**
     * Jackson finds each property through public getters like this one, because the fields
     * themselves are package-private rather than public.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public Boolean getAutoCapture() {
        return autoCapture;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public BackendTransactionDetailsDTO getDetails() {
        return details;
    }

    public String getMode() {
        return mode;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public TransactionWorkflowType getWorkflow() {
        return workflow;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAutoCapture(Boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public void setDetails(BackendTransactionDetailsDTO details) {
        this.details = details;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
    }
}
