/*
 * Holds merchant and customer receipts as lists rather than single objects, with equality, hashing
 * and a string form over both lists.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

public class BackendTransactionResponseEmbeddedListsDTO {

    /**
     * Either list may be null; a null list never equals an empty one, because equals matches null
     * only against null.
     */
    List<BackendTransactionReceiptDTO> merchantReceipt;
    List<BackendTransactionReceiptDTO> customerReceipt;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionResponseEmbeddedListsDTO that = (BackendTransactionResponseEmbeddedListsDTO) o;

        // Delegates to List.equals, so the receipts must match element by element and in the same
        // order.
        if (merchantReceipt != null ? !merchantReceipt.equals(that.merchantReceipt) : that.merchantReceipt != null)
            return false;
        return !(customerReceipt != null ? !customerReceipt.equals(that.customerReceipt) : that.customerReceipt != null);

    }

    public List<BackendTransactionReceiptDTO> getCustomerReceipt() {
        return customerReceipt;
    }

    public List<BackendTransactionReceiptDTO> getMerchantReceipt() {
        return merchantReceipt;
    }

    @Override
    public int hashCode() {
        // A null list hashes as 0, while an empty list hashes as 1 under the List contract, so the
        // two cases also differ in hash.
        int result = merchantReceipt != null ? merchantReceipt.hashCode() : 0;
        result = 31 * result + (customerReceipt != null ? customerReceipt.hashCode() : 0);
        return result;
    }

    public void setCustomerReceipt(List<BackendTransactionReceiptDTO> customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public void setMerchantReceipt(List<BackendTransactionReceiptDTO> merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    @Override
    public String toString() {
        return "BackendTransactionResponseEmbeddedListDTO{" +
                "merchantReceipt=" + merchantReceipt +
                ", customerReceipt=" + customerReceipt +
                '}';
    }
}
