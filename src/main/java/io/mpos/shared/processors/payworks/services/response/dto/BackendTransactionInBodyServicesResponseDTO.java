/*
 * Models a service answer whose data is a single BackendTransactionDTO. The receipts travel
 * alongside it in an embedded object under the JSON key "_embedded".
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Service answer that carries the transaction itself as data, with the embedded receipts.
 */
public class BackendTransactionInBodyServicesResponseDTO {

    String status;
    BackendTransactionDTO data;
    /**
     * The JSON key has a leading underscore, which a Java field name would not map to by default,
     * so the annotation binds that key to this field.
     */
    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedDTO embedded;

    public BackendTransactionDTO getData() {
        return data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public String getStatus() {
        return status;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
