/*
 * Describes the wallet behind a payment: its scheme, its source and a shopper account identifier.
 * Null fields are left out when Jackson serializes it. Equality, hashing and the string form cover
 * all three fields.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

/**
 * NON_NULL means an unset field produces no JSON key at all, not a key with a null value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionWalletDTO {

    private PaymentDetailsScheme scheme;
    private PaymentDetailsSource source;
    private String shopperAccountIdentifier;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionWalletDTO that = (BackendTransactionWalletDTO) o;

        // scheme and source are matched by reference, while the identifier string is matched with
        // equals.
        if (scheme != that.scheme) return false;
        if (source != that.source) return false;
        // A null identifier equals only another null identifier.
        return !(shopperAccountIdentifier != null ? !shopperAccountIdentifier.equals(that.shopperAccountIdentifier) : that.shopperAccountIdentifier != null);

    }

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public String getShopperAccountIdentifier() {
        return shopperAccountIdentifier;
    }

    public PaymentDetailsSource getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (shopperAccountIdentifier != null ? shopperAccountIdentifier.hashCode() : 0);
        return result;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public void setShopperAccountIdentifier(String shopperAccountIdentifier) {
        this.shopperAccountIdentifier = shopperAccountIdentifier;
    }

    public void setSource(PaymentDetailsSource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // The identifier is printed in full inside single quotes, so a null one shows up as
        // 'null'.
        return "BackendTransactionWalletDTO{" +
                "scheme=" + scheme +
                ", source=" + source +
                ", shopperAccountIdentifier='" + shopperAccountIdentifier + '\'' +
                '}';
    }
}
