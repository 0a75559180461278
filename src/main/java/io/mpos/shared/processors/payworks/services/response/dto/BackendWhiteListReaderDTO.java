/*
 * Describes one reader entry in a whitelist, with an identifier, status, model and a nested
 * details object, held as a mutable bean.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * No equals or hashCode is declared, so instances compare by identity even when all their fields
 * match.
 */
public class BackendWhiteListReaderDTO {

    String identifier;
    String status;
    String model;
    BackendWhiteListReaderDetailsDTO details;

    public BackendWhiteListReaderDetailsDTO getDetails() {
        return details;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getModel() {
        return model;
    }

    public String getStatus() {
        return status;
    }

    public void setDetails(BackendWhiteListReaderDetailsDTO details) {
        this.details = details;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
