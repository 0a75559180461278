/*
 * Value object that bundles a payment scheme, a masked account number, a mode string and two
 * nested objects, a BackendExecuteTransactionEncryptedDataDTO and a
 * BackendExecuteTransactionReaderDataDTO. BackendDccRequestDTO holds it as its cardPresent
 * property. Equality, hashing and the string form all cover the same five fields, so a field added
 * to one of them must be added to all three to keep equal objects hashing alike.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendDccCardDTO {

    String paymentScheme;
    String maskedAccountNumber;
    BackendExecuteTransactionEncryptedDataDTO sred;
    BackendExecuteTransactionReaderDataDTO reader;
    String mode;

    /**
     * Fields are compared in declaration order, and the first mismatch returns false. The sred and
     * reader fields rely on the equals of their own types.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendDccCardDTO that = (BackendDccCardDTO) o;

        if (paymentScheme != null ? !paymentScheme.equals(that.paymentScheme) : that.paymentScheme != null)
            return false;
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(that.maskedAccountNumber) : that.maskedAccountNumber != null)
            return false;
        if (sred != null ? !sred.equals(that.sred) : that.sred != null) return false;
        if (reader != null ? !reader.equals(that.reader) : that.reader != null) return false;
        return mode != null ? mode.equals(that.mode) : that.mode == null;
    }

    public String getMaskedAccountNumber() {
        return maskedAccountNumber;
    }

    public String getMode() {
        return mode;
    }

    public String getPaymentScheme() {
        return paymentScheme;
    }

    public BackendExecuteTransactionReaderDataDTO getReader() {
        return reader;
    }

    public BackendExecuteTransactionEncryptedDataDTO getSred() {
        return sred;
    }

    /**
     * Folds the five field hashes in declaration order with multiplier 31, each null adding 0, so
     * an all-null card hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = paymentScheme != null ? paymentScheme.hashCode() : 0;
        result = 31 * result + (maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0);
        result = 31 * result + (sred != null ? sred.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        return result;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.maskedAccountNumber = maskedAccountNumber;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPaymentScheme(String paymentScheme) {
        this.paymentScheme = paymentScheme;
    }

    public void setReader(BackendExecuteTransactionReaderDataDTO reader) {
        this.reader = reader;
    }

    public void setSred(BackendExecuteTransactionEncryptedDataDTO sred) {
        this.sred = sred;
    }

    /**
     * Every value is wrapped in single quotes, nested objects included, so a null sred prints as
     * sred='null'.
     */
    @Override
    public String toString() {
        return "BackendDccCardDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", sred='" + sred + '\'' +
                ", reader='" + reader + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
