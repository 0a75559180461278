/*
 * Carries the backend's state for one offline transaction after submission: its identifier, its
 * status details and its refund details. All three are plain fields set through setters.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;

/**
 * Backend state of one submitted offline transaction.
 */
public class BackendSubmittedTransactionDTO {

    String identifier;
    BackendStatusDetailsDTO statusDetails;
    /**
     * Stays null unless setRefundDetails is called. Java's default leaves an unset object field
     * null.
     */
    BackendRefundDetailsDTO refundDetails;

    public String getIdentifier() {
        return identifier;
    }

    public BackendRefundDetailsDTO getRefundDetails() {
        return refundDetails;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRefundDetails(BackendRefundDetailsDTO refundDetails) {
        this.refundDetails = refundDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }
}
