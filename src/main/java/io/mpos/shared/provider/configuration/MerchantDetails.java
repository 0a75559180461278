/*
 * Mutable bean of merchant contact data in which every text field may be null and is set one at a
 * time through its setter. The acquirer identifiers are kept per payment scheme in a map that is
 * stored and returned as the same reference.
 */
package io.mpos.shared.provider.configuration;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.Map;

/**
 * Merchant data printed on receipts, with the acquirer identifier per card scheme.
 */
public class MerchantDetails {

    private String mPublicName;
    private String mAddress;
    private String mZip;
    private String mCity;
    private String mCountry;
    private String mContact;
    private String mAdditionalInformation;
    /**
     * Keyed by card scheme and null until set; the map given to the setter is stored without a
     * copy, so later changes the caller makes to it show up here.
     */
    private Map<PaymentDetailsScheme, String> mAcquirerIdentifiers;

    public String getPublicName() {
        return mPublicName;
    }

    public void setPublicName(String publicName) {
        mPublicName = publicName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        mAdditionalInformation = additionalInformation;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it also change these details.
     */
    public Map<PaymentDetailsScheme, String> getAcquirerIdentifiers() {
        return mAcquirerIdentifiers;
    }

    public void setAcquirerIdentifiers(Map<PaymentDetailsScheme, String> acquirerIdentifiers) {
        mAcquirerIdentifiers = acquirerIdentifiers;
    }
}
