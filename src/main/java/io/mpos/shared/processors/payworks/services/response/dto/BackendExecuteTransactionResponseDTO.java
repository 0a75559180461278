/*
 * Wraps an executed-transaction reply: a status string plus a BackendTransactionDTO with the
 * transaction data. The fields are package-private, so other classes in this package can read and
 * set them without the accessors.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendExecuteTransactionResponseDTO {

    String status;
    BackendTransactionDTO data;

    /**
     * This method and hashCode call methods on status and data directly, so both must be set
     * before either is used; a null in either throws a NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionResponseDTO that = (BackendExecuteTransactionResponseDTO) o;

        if (!data.equals(that.data)) return false;
        if (!status.equals(that.status)) return false;

        return true;
    }

    public BackendTransactionDTO getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                '}';
    }
}
