/*
 * Holds a set of PaymentDetailsScheme values as an EnumSet, which equals and hashCode compare by
 * content.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.EnumSet;

public class BackendDccOptionsDTO {

    /**
     * Starts as an empty set rather than null, so the getter returns an empty set until the setter
     * replaces it. The setter may still store null.
     */
    EnumSet<PaymentDetailsScheme> supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendDccOptionsDTO that = ((BackendDccOptionsDTO) o);

        return supportedSchemes != null ? supportedSchemes.equals(that.supportedSchemes) : that.supportedSchemes == null;
    }

    /**
     * Returns the stored set itself, so adding to the returned set changes this object and its
     * hashCode.
     */
    public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
        return supportedSchemes;
    }

    @Override
    public int hashCode() {
        return supportedSchemes != null ? supportedSchemes.hashCode() : 0;
    }

    public void setSupportedSchemes(final EnumSet<PaymentDetailsScheme> supportedSchemes) {
        this.supportedSchemes = supportedSchemes;
    }

    @Override
    public String toString() {
        return "BackendDccOptionsDTO{" +
                "supportedSchemes='" + supportedSchemes + '\'' +
                '}';
    }
}
