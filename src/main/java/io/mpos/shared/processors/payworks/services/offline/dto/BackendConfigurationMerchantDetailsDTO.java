/*
 * Mutable holder for the merchant's public name, address parts, contact, extra information and
 * acquirer ids, with one getter and one setter per field and no validation.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import java.util.Map;

/**
 * Merchant details of an offline configuration; acquirer ids are keyed by scheme.
 */
public class BackendConfigurationMerchantDetailsDTO {

    /**
     * All fields start null and every setter accepts null, so readers of a parsed configuration
     * must allow any of them to be missing.
     */
    String publicName;
    String address;
    String zip;
    String city;
    String country;
    String contact;
    String additionalInformation;
    /**
     * The map passed to setAcquirerIds is kept and returned as is, not copied, and stays null
     * until it is set.
     */
    Map<String, String> acquirerIds;

    public Map<String, String> getAcquirerIds() {
        return acquirerIds;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getContact() {
        return contact;
    }

    public String getCountry() {
        return country;
    }

    public String getPublicName() {
        return publicName;
    }

    public String getZip() {
        return zip;
    }

    public void setAcquirerIds(Map<String, String> acquirerIds) {
        this.acquirerIds = acquirerIds;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
