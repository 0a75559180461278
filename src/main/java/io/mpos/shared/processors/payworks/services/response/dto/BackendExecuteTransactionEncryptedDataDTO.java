/*
 * Pairs an encrypted data string with its ksn. equals is null-safe, and hashCode covers the same
 * two fields, so the card-present DTO can compare its sred, pin and mac entries by value.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendExecuteTransactionEncryptedDataDTO {

    private String data;
    private String ksn;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionEncryptedDataDTO that = (BackendExecuteTransactionEncryptedDataDTO) o;

        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        return ksn != null ? ksn.equals(that.ksn) : that.ksn == null;
    }

    public String getData() {
        return data;
    }

    public String getKsn() {
        return ksn;
    }

    /**
     * Example: data null and ksn "A" gives 0 * 31 + 65 = 65, since "A".hashCode() is 65.
     */
    @Override
    public int hashCode() {
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
        return result;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /**
     * Both values print in full inside single quotes; a null prints as 'null'.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionEncryptedDataDTO{" +
                "data='" + data + '\'' +
                ", ksn='" + ksn + '\'' +
                '}';
    }
}
