/*
 * Top-level envelope of a transaction service response: a status string, a data object, a workflow
 * type and the embedded receipts and logging. Jackson reads the embedded part from the JSON key
 * "_embedded" because of the annotation. Equality, hashing and the string form cover all four
 * fields.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.mpos.transactions.TransactionWorkflowType;

public class BackendTransactionServicesResponseDTO {

    String status;
    BackendTransactionResponseDataDTO data;
    /**
     * Without this mapping, the underscore-prefixed key would not bind to the field named
     * embedded.
     */
    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedDTO embedded;
    TransactionWorkflowType workflow;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, so subclass instances with matching fields also
        // compare equal; a null argument is rejected here because instanceof is false for null.
        if (!(o instanceof BackendTransactionServicesResponseDTO)) return false;

        BackendTransactionServicesResponseDTO that = (BackendTransactionServicesResponseDTO) o;

        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        if (embedded != null ? !embedded.equals(that.embedded) : that.embedded != null) return false;
        // workflow is compared with equals behind a null check, so two null workflows count as
        // equal.
        return workflow != null ? workflow.equals(that.workflow) : that.workflow == null;

    }

    public BackendTransactionResponseDataDTO getData() {
        return data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public String getStatus() {
        return status;
    }

    public TransactionWorkflowType getWorkflow() {
        return workflow;
    }

    @Override
    public int hashCode() {
        // Starts from the status hash and folds in data, embedded and workflow with factor 31;
        // when all fields are null the result is 0.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (embedded != null ? embedded.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        return result;
    }

    public void setData(BackendTransactionResponseDataDTO data) {
        this.data = data;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
    }

    @Override
    public String toString() {
        return "BackendTransactionServicesResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                ", embedded=" + embedded +
                ", workflow=" + workflow +
                '}';
    }
}
