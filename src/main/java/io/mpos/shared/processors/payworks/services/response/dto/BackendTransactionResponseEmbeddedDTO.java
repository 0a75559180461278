/*
 * Holds the receipts and logging data nested under a transaction response, as a mutable bean with
 * one getter and one setter per field. Equality, hashing and the string form all cover the same
 * three fields, so two instances with equal receipts and logging count as equal and hash alike.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendTransactionResponseEmbeddedDTO {

    /**
     * Any of the three fields may be null; equals, hashCode and toString each treat null as a
     * value of its own instead of failing on it.
     */
    BackendTransactionReceiptDTO merchantReceipt;
    BackendTransactionReceiptDTO customerReceipt;
    BackendLoggingDTO logging;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes with getClass rather than instanceof, so a subclass instance never
        // equals a plain instance, even with matching fields.
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionResponseEmbeddedDTO that = (BackendTransactionResponseEmbeddedDTO) o;

        if (merchantReceipt != null ? !merchantReceipt.equals(that.merchantReceipt) : that.merchantReceipt != null)
            return false;
        if (customerReceipt != null ? !customerReceipt.equals(that.customerReceipt) : that.customerReceipt != null)
            return false;
        return !(logging != null ? !logging.equals(that.logging) : that.logging != null);

    }

    public BackendTransactionReceiptDTO getCustomerReceipt() {
        return customerReceipt;
    }

    public BackendLoggingDTO getLogging() {
        return logging;
    }

    public BackendTransactionReceiptDTO getMerchantReceipt() {
        return merchantReceipt;
    }

    @Override
    public int hashCode() {
        // Mixes hashes in field order as merchant·31² + customer·31 + logging, counting a null
        // field as 0 and letting int overflow wrap.
        int result = merchantReceipt != null ? merchantReceipt.hashCode() : 0;
        result = 31 * result + (customerReceipt != null ? customerReceipt.hashCode() : 0);
        result = 31 * result + (logging != null ? logging.hashCode() : 0);
        return result;
    }

    public void setCustomerReceipt(BackendTransactionReceiptDTO customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public void setLogging(BackendLoggingDTO logging) {
        this.logging = logging;
    }

    public void setMerchantReceipt(BackendTransactionReceiptDTO merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    @Override
    public String toString() {
        return "BackendTransactionResponseEmbeddedDTO{" +
                "merchantReceipt=" + merchantReceipt +
                ", customerReceipt=" + customerReceipt +
                ", logging=" + logging +
                '}';
    }
}
