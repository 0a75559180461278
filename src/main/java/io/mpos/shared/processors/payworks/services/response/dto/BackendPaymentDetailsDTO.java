/*
 * Carries card payment details: cardholder name, masked account and track data, scheme, source,
 * ICC data and a deprecated customer verification record. Null fields are left out when the object
 * is written as JSON. equals and hashCode use the same six fields, so equal objects always share a
 * hash code. maskedTrack2 takes no part in either method, nor in toString.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPaymentDetailsDTO {

    String cardholderName;

    /**
     * Despite the deprecation it is still compared in equals and hashCode and printed by toString,
     * so setting it changes equality.
     */
    @Deprecated
    BackendCustomerVerificationDTO customerVerification;

    BackendPaymentDetailsIccDataDTO iccData;

    String maskedAccount;

    String maskedTrack2;

    String scheme;

    String source;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendPaymentDetailsDTO that = (BackendPaymentDetailsDTO) o;

        // Each check treats two nulls as equal and a null against a value as unequal; the first
        // mismatch returns false.
        if (cardholderName != null ? !cardholderName.equals(that.cardholderName) : that.cardholderName != null)
            return false;
        if (customerVerification != null ? !customerVerification.equals(that.customerVerification) : that.customerVerification != null)
            return false;
        // Equality of iccData goes through BackendPaymentDetailsIccDataDTO.equals, which compares
        // its four strings.
        if (iccData != null ? !iccData.equals(that.iccData) : that.iccData != null) return false;
        if (maskedAccount != null ? !maskedAccount.equals(that.maskedAccount) : that.maskedAccount != null)
            return false;
        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;

        return true;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    @Deprecated
    public BackendCustomerVerificationDTO getCustomerVerification() {
        return customerVerification;
    }

    public BackendPaymentDetailsIccDataDTO getIccData() {
        return iccData;
    }

    public String getMaskedAccount() {
        return maskedAccount;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public String getScheme() {
        return scheme;
    }

    public String getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // Fields are folded in the order scheme, source, customerVerification, maskedAccount,
        // cardholderName, iccData, each step multiplying by 31, with int overflow wrapping around.
        // Example: with only scheme set, hashing to h, the five later steps give h times 31 to the
        // fifth power, that is 28629151 times h.
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (customerVerification != null ? customerVerification.hashCode() : 0);
        result = 31 * result + (maskedAccount != null ? maskedAccount.hashCode() : 0);
        result = 31 * result + (cardholderName != null ? cardholderName.hashCode() : 0);
        result = 31 * result + (iccData != null ? iccData.hashCode() : 0);
        return result;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Deprecated
    public void setCustomerVerification(BackendCustomerVerificationDTO customerVerification) {
        this.customerVerification = customerVerification;
    }

    public void setIccData(BackendPaymentDetailsIccDataDTO iccData) {
        this.iccData = iccData;
    }

    public void setMaskedAccount(String maskedAccount) {
        this.maskedAccount = maskedAccount;
    }


    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }


    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BackendPaymentDetailsDTO{" +
                "scheme='" + scheme + '\'' +
                ", source='" + source + '\'' +
                ", customerVerification=" + customerVerification +
                ", maskedAccount='" + maskedAccount + '\'' +
                ", cardholderName='" + cardholderName + '\'' +
                ", iccData=" + iccData +
                '}';
    }
}
