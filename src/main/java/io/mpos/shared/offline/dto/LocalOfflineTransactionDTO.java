/*
 * Extends the backend offline transaction DTO with receipt details for local storage; the
 * converter's createLocalOfflineTransactionDTO fills it in.
 */
package io.mpos.shared.offline.dto;

import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptDetailsDTO;

public class LocalOfflineTransactionDTO extends BackendOfflineTransactionDTO {

    private BackendReceiptDetailsDTO receiptDetails;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields are compared first, and receipt details count only when those already
        // match.
        if (!super.equals(o)) return false;

        LocalOfflineTransactionDTO that = (LocalOfflineTransactionDTO) o;

        return !(receiptDetails != null ? !receiptDetails.equals(that.receiptDetails) : that.receiptDetails != null);

    }

    public BackendReceiptDetailsDTO getReceiptDetails() {
        return receiptDetails;
    }

    @Override
    public int hashCode() {
        // Starts from the parent's hash so that it stays consistent with equals.
        int result = super.hashCode();
        result = 31 * result + (receiptDetails != null ? receiptDetails.hashCode() : 0);
        return result;
    }

    public void setReceiptDetails(BackendReceiptDetailsDTO receiptDetails) {
        this.receiptDetails = receiptDetails;
    }
}
