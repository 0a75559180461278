/*
 * Describes a single refund made against a transaction: identifier, type, amount, currency, status
 * and creation time. The nested TypeDetails class carries the refund code as its own small object.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.Currency;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A refund made against a transaction. The type details carry the refund code.
 */
public class BackendRefundTransactionDTO {

    String identifier;
    String type;
    /**
     * The code sits one level deeper under typeDetails, so reading it means
     * getTypeDetails().getCode(), which needs a null check on typeDetails first.
     */
    TypeDetails typeDetails;
    BigDecimal amount;
    /**
     * Typed as io.mpos.transactions.Currency, unlike the plain currency strings used elsewhere in
     * these DTOs.
     */
    Currency currency;
    String status;
    BackendStatusDetailsDTO statusDetails;
    /**
     * A java.util.Date here, whereas the offline refund DTO keeps created as a raw string.
     */
    Date created;

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getCreated() {
        return created;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getStatus() {
        return status;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public String getType() {
        return type;
    }

    public TypeDetails getTypeDetails() {
        return typeDetails;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeDetails(TypeDetails typeDetails) {
        this.typeDetails = typeDetails;
    }

    /**
     * Static nested class, so it can be created without an outer instance. It holds only the code
     * string.
     */
    public static class TypeDetails {

        String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
