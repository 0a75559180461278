/*
 * Holds card details as six mutable properties and prints them all in toString. Equals and
 * hashCode are not overridden, so two instances are equal only when they are the same object.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendCardDetailsDTO {

    private String cardholderName;
    /**
     * Expiry month and year are primitives, so they read 0 until set. The setters accept any int
     * without a range check.
     */
    private int expiryMonth;
    private int expiryYear;
    private String fingerprint;
    private String maskedCardNumber;
    private String scheme;

    public String getCardholderName() {
        return cardholderName;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public String getScheme() {
        return scheme;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Strings are wrapped in single quotes and the numbers are not, so an unset name prints as
     * cardholderName='null' next to expiryMonth=0.
     */
    @Override
    public String toString() {
        return "BackendCardDetailsDTO{" +
                "cardholderName='" + cardholderName + '\'' +
                ", expiryMonth=" + expiryMonth +
                ", expiryYear=" + expiryYear +
                ", fingerprint='" + fingerprint + '\'' +
                ", maskedCardNumber='" + maskedCardNumber + '\'' +
                ", scheme='" + scheme + '\'' +
                '}';
    }
}
