/*
 * Combines an identifier, a BackendTransactionRegistrationDTO and a BackendTransactionWalletDTO
 * into one value object. Equals, hashCode and toString all go through these three fields in the
 * same order. BackendCreateAndExecuteTransactionPayloadDTO nests this object under its transaction
 * property.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * When Jackson writes this object, any of the three fields left null is omitted from the JSON
 * rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCreateAndExecuteTransactionDTO {

    private String identifier;
    private BackendTransactionRegistrationDTO parameters;
    private BackendTransactionWalletDTO wallet;

    /**
     * Compares identifier, then parameters, then wallet, returning false at the first mismatch.
     * The nested objects are compared by their own equals, and null matches only null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendCreateAndExecuteTransactionDTO that = (BackendCreateAndExecuteTransactionDTO) o;

        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
        return wallet != null ? wallet.equals(that.wallet) : that.wallet == null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public BackendTransactionRegistrationDTO getParameters() {
        return parameters;
    }

    public BackendTransactionWalletDTO getWallet() {
        return wallet;
    }

    /**
     * Example: identifier "a" (hash 97) with both nested fields null gives (97*31+0)*31+0 = 93217.
     */
    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (wallet != null ? wallet.hashCode() : 0);
        return result;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setParameters(BackendTransactionRegistrationDTO parameters) {
        this.parameters = parameters;
    }

    public void setWallet(BackendTransactionWalletDTO wallet) {
        this.wallet = wallet;
    }

    @Override
    public String toString() {
        return "BackendTransactionRegistrationV21DTO{" +
                "identifier='" + identifier + '\'' +
                ", parameters=" + parameters +
                ", wallet=" + wallet +
                '}';
    }
}
