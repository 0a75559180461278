/*
 * Models a page of transactions. The data is a list of BackendTransactionDTO, and the receipt
 * lists travel in an embedded object under "_embedded".
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * A page of transactions, with the embedded receipt lists.
 */
public class BackendTransactionListResponseDTO {

    String status;
    List<BackendTransactionDTO> data;
    /**
     * Binds the JSON key "_embedded" to this differently named field. It uses the lists variant of
     * the embedded type, paired with the list of transactions in data.
     */
    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedListsDTO embedded;

    public List<BackendTransactionDTO> getData() {
        return data;
    }

    public BackendTransactionResponseEmbeddedListsDTO getEmbedded() {
        return embedded;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<BackendTransactionDTO> data) {
        this.data = data;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedListsDTO embedded) {
        this.embedded = embedded;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
