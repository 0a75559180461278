/*
 * Wraps a status string and a BackendAccountLoginDataDTO, with value-style equals, hashCode and
 * toString built from both fields.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendAccountServicesResponseDTO {

    BackendAccountLoginDataDTO data;
    String status;

    /**
     * Uses getClass, so a subclass instance never equals this one. Status is checked first, then
     * data through its own equals, and two nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendAccountServicesResponseDTO that = (BackendAccountServicesResponseDTO) o;

        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        return data != null ? data.equals(that.data) : that.data == null;
    }

    public BackendAccountLoginDataDTO getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Folds status and then data with multiplier 31, with a null field adding 0, so the result is
     * 0 when both fields are null.
     */
    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    public void setData(BackendAccountLoginDataDTO data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "BackendAccountServicesResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                '}';
    }
}
