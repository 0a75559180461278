/*
 * Holds one refund recorded against an offline transaction as a mutable bean with a getter and
 * setter per field. It keeps Object's identity equality, which matters when the parent transaction
 * compares its refund lists.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import java.math.BigDecimal;

/**
 * A refund of an offline transaction; created is an ISO-8601 string.
 */
public class BackendOfflineRefundTransactionDTO {

    String identifier;
    /**
     * BigDecimal keeps decimal amounts such as 10.50 exact and keeps their scale, so 10.5 and
     * 10.50 stay distinct values.
     */
    BigDecimal amount;
    String currency;
    BackendStatusDetailsDTO statusDetails;
    /**
     * Kept as a raw string rather than a Date, so the value is stored and returned without
     * parsing.
     */
    String created;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getIdentifier() {
        return identifier;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }
}
