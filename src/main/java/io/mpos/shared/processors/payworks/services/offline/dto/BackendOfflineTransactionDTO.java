/*
 * Represents one offline transaction as a mutable bean whose parts are other DTOs: parameters,
 * card data, status, attachments and refunds. Callers fill it through setters and read it through
 * getters. Value equality covers all eight fields. values() packs them into an array in a fixed
 * order, and equals and hashCode both delegate to java.util.Arrays over that array. The two
 * therefore stay consistent as long as every new field is also added to values().
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import java.util.Arrays;
import java.util.List;

/**
 * An offline transaction as stored and submitted: configuration token, parameters, card
 * data, status, attachments and refunds. created is an ISO-8601 string. Unknown keys, such as
 * the local store's "updatedAt" stamp, are skipped on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendOfflineTransactionDTO {

    String identifier;
    String configuration;
    String created;
    BackendTransactionParametersDTO parameters;
    BackendExecuteTransactionCardPresentDTO cardPresent;
    BackendStatusDetailsDTO statusDetails;
    BackendOfflineAttachmentsDTO attachments;
    /**
     * May be null or a list, possibly empty. A null list and an empty list are different values
     * for equals.
     */
    List<BackendOfflineRefundTransactionDTO> refundTransactions;

    public BackendOfflineAttachmentsDTO getAttachments() {
        return attachments;
    }

    public BackendExecuteTransactionCardPresentDTO getCardPresent() {
        return cardPresent;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getCreated() {
        return created;
    }

    public String getIdentifier() {
        return identifier;
    }

    public BackendTransactionParametersDTO getParameters() {
        return parameters;
    }

    public List<BackendOfflineRefundTransactionDTO> getRefundTransactions() {
        return refundTransactions;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setAttachments(BackendOfflineAttachmentsDTO attachments) {
        this.attachments = attachments;
    }

    public void setCardPresent(BackendExecuteTransactionCardPresentDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setParameters(BackendTransactionParametersDTO parameters) {
        this.parameters = parameters;
    }

    public void setRefundTransactions(List<BackendOfflineRefundTransactionDTO> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    /**
     * Snapshot shared by equals and hashCode. A field left out of this array is ignored by both
     * methods, so two transactions that differ only in that field would compare equal.
     */
    private Object[] values() {
        return new Object[]{identifier, configuration, created, parameters, cardPresent, statusDetails, attachments, refundTransactions};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used rather than instanceof, so an instance of a subclass never equals a
        // plain BackendOfflineTransactionDTO.
        if (o == null || getClass() != o.getClass()) return false;
        // Arrays.equals compares the slots by position using each element's own equals, and two
        // nulls match. For example, two transactions that are identical except that one has
        // refundTransactions null and the other an empty list are not equal.
        return Arrays.equals(values(), ((BackendOfflineTransactionDTO) o).values());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode folds the slots as 31 * h + hash, with null counting as 0. Objects equal
        // under equals therefore get the same hash.
        return Arrays.hashCode(values());
    }
}
