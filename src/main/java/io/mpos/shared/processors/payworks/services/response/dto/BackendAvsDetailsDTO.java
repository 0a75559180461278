/*
 * Holds the street and zip code used for address verification. NON_NULL inclusion leaves out of
 * the written JSON any field that was never set, instead of writing it as null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Address verification data of a card-not-present payment.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendAvsDetailsDTO {

    String street;
    String zipCode;

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
