/*
 * Groups the payment inputs of an offline transaction as a mutable bean nested inside
 * BackendOfflineTransactionDTO: amount, currency, type, subject, custom identifier, statement
 * descriptor and extra details.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDetailsDTO;
import java.math.BigDecimal;

/**
 * Parameters of an offline transaction.
 */
public class BackendTransactionParametersDTO {

    /**
     * BigDecimal keeps the scale it was given. 5.0 and 5.00 are therefore different under
     * BigDecimal.equals, which affects equality of any holder that compares this value with
     * equals.
     */
    BigDecimal amount;
    String currency;
    String type;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    /**
     * This class has no NON_NULL inclusion, so with Jackson's default inclusion an unset details
     * field is written as an explicit null.
     */
    BackendTransactionDetailsDTO details;

    public BigDecimal getAmount() {
        return amount;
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

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(String type) {
        this.type = type;
    }
}
