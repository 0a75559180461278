/*
 * Top-level payload of an executed transaction: card-present details, a dcc status, the workflow
 * type and avs details, and any of them may be null. equals, hashCode and toString combine the
 * four in the same order and delegate to the nested objects. In that way a whole payload compares
 * by value.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.TransactionWorkflowType;

public class BackendExecuteTransactionPayloadDTO {

    private BackendExecuteTransactionCardPresentDTO cardPresent;
    private BackendDccStatusDTO dcc;
    private TransactionWorkflowType workflow;
    private BackendAvsDetailsDTO avs;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof where the sibling DTOs use getClass, so a subclass instance whose four
        // fields match can compare equal to this one.
        if (!(o instanceof BackendExecuteTransactionPayloadDTO)) return false;

        BackendExecuteTransactionPayloadDTO that = (BackendExecuteTransactionPayloadDTO) o;

        if (cardPresent != null ? !cardPresent.equals(that.cardPresent) : that.cardPresent != null) return false;
        if (dcc != null ? !dcc.equals(that.dcc) : that.dcc != null) return false;
        if (workflow != null ? !workflow.equals(that.workflow) : that.workflow != null) return false;
        return avs != null ? avs.equals(that.avs) : that.avs == null;
    }

    public BackendAvsDetailsDTO getAvs() {
        return avs;
    }

    public BackendExecuteTransactionCardPresentDTO getCardPresent() {
        return cardPresent;
    }

    public BackendDccStatusDTO getDcc() {
        return dcc;
    }

    public TransactionWorkflowType getWorkflow() {
        return workflow;
    }

    /**
     * Same 31-based fold as in the card-present DTO, with null fields adding 0. It uses exactly
     * the fields equals compares, so equal payloads keep equal hashes.
     */
    @Override
    public int hashCode() {
        int result = cardPresent != null ? cardPresent.hashCode() : 0;
        result = 31 * result + (dcc != null ? dcc.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        result = 31 * result + (avs != null ? avs.hashCode() : 0);
        return result;
    }

    public void setAvs(BackendAvsDetailsDTO avs) {
        this.avs = avs;
    }

    public void setCardPresent(BackendExecuteTransactionCardPresentDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    public void setDcc(BackendDccStatusDTO dcc) {
        this.dcc = dcc;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionPayloadDTO{" +
                "cardPresent=" + cardPresent +
                ", dcc=" + dcc +
                ", workflow=" + workflow +
                ", avs=" + avs +
                '}';
    }
}
