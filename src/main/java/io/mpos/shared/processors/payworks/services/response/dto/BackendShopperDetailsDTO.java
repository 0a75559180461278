/*
 * Holds the shopper's email and identifier attached to a transaction as two plain strings.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Shopper data attached to a transaction.
 */
public class BackendShopperDetailsDTO {

    String email;
    String identifier;

    public String getEmail() {
        return email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
