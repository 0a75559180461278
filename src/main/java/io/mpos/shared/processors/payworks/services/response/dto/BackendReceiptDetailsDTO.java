/*
 * Holds receipt details, an authorization code plus an emv entity record, with equals and hashCode
 * over both fields and a toString that shows both.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendReceiptDetailsDTO {

    String authorizationCode;

    BackendReceiptDetailsEntityDTO emv;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendReceiptDetailsDTO that = (BackendReceiptDetailsDTO) o;

        if (authorizationCode != null ? !authorizationCode.equals(that.authorizationCode) : that.authorizationCode != null)
            return false;
        // Equality of emv goes through BackendReceiptDetailsEntityDTO.equals, so that method
        // decides whether two receipts match.
        if (emv != null ? !emv.equals(that.emv) : that.emv != null) return false;

        return true;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public BackendReceiptDetailsEntityDTO getEmv() {
        return emv;
    }

    @Override
    public int hashCode() {
        // emv is folded first and authorizationCode second, giving 31 times the emv hash plus the
        // code's hash, with each null counting as 0.
        int result = emv != null ? emv.hashCode() : 0;
        result = 31 * result + (authorizationCode != null ? authorizationCode.hashCode() : 0);
        return result;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setEmv(BackendReceiptDetailsEntityDTO emv) {
        this.emv = emv;
    }

    @Override
    public String toString() {
        return "BackendReceiptDetailsDTO{" +
                "emv=" + emv +
                ", authorizationCode='" + authorizationCode + '\'' +
                '}';
    }
}
