/*
 * Describes the card-present part of an executed transaction: scheme, masked account and track
 * data, entry mode and fallback reason, chip cryptograms, three encrypted blobs and reader
 * details. Jackson's NON_NULL rule drops unset fields when this object is written out, so a value
 * without iccData produces no iccData key at all. equals, hashCode and toString walk the same
 * eleven fields in declaration order. They delegate to the nested DTOs' own equals and hashCode,
 * so value equality reaches down through the whole tree.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionCardPresentDTO {

    private String paymentScheme;
    private String maskedAccountNumber;
    private String maskedTrack2;
    private String mode;
    private String fallbackReason;
    private BackendExecuteTransactionIccDataDTO iccData;
    /**
     * sred, pin and mac share one type, each a data string with its ksn; they are held as separate
     * references and compared one by one.
     */
    private BackendExecuteTransactionEncryptedDataDTO sred;
    private BackendExecuteTransactionEncryptedDataDTO pin;
    private BackendExecuteTransactionEncryptedDataDTO mac;
    private String verificationMethod;
    private BackendExecuteTransactionReaderDataDTO reader;


    /**
     * getClass is used rather than instanceof, so a subclass instance never equals a plain
     * instance. Every field is compared null-safely: two nulls match, while null against a value
     * does not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionCardPresentDTO that = (BackendExecuteTransactionCardPresentDTO) o;

        if (paymentScheme != null ? !paymentScheme.equals(that.paymentScheme) : that.paymentScheme != null)
            return false;
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(that.maskedAccountNumber) : that.maskedAccountNumber != null)
            return false;
        if (maskedTrack2 != null ? !maskedTrack2.equals(that.maskedTrack2) : that.maskedTrack2 != null)
            return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        if (fallbackReason != null ? !fallbackReason.equals(that.fallbackReason) : that.fallbackReason != null)
            return false;
        if (iccData != null ? !iccData.equals(that.iccData) : that.iccData != null) return false;
        if (sred != null ? !sred.equals(that.sred) : that.sred != null) return false;
        if (pin != null ? !pin.equals(that.pin) : that.pin != null) return false;
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (verificationMethod != null ? !verificationMethod.equals(that.verificationMethod) : that.verificationMethod != null)
            return false;
        // The last field's result is returned directly instead of through another if, and the
        // check order matches the order hashCode uses.
        return reader != null ? reader.equals(that.reader) : that.reader == null;
    }

    public String getFallbackReason() {
        return fallbackReason;
    }

    public BackendExecuteTransactionIccDataDTO getIccData() {
        return iccData;
    }

    public BackendExecuteTransactionEncryptedDataDTO getMac() {
        return mac;
    }

    public String getMaskedAccountNumber() {
        return maskedAccountNumber;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public String getMode() {
        return mode;
    }

    public String getPaymentScheme() {
        return paymentScheme;
    }

    public BackendExecuteTransactionEncryptedDataDTO getPin() {
        return pin;
    }

    public BackendExecuteTransactionReaderDataDTO getReader() {
        return reader;
    }

    public BackendExecuteTransactionEncryptedDataDTO getSred() {
        return sred;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    /**
     * Uses the usual 31-based fold: start with the first field's hash, then for each next field
     * multiply by 31 and add its hash, with null counting as 0. With all fields null the result is
     * 0. A field added to equals must also be added here, or equal objects could hash differently.
     */
    @Override
    public int hashCode() {
        int result = paymentScheme != null ? paymentScheme.hashCode() : 0;
        result = 31 * result + (maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0);
        result = 31 * result + (maskedTrack2 != null ? maskedTrack2.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (fallbackReason != null ? fallbackReason.hashCode() : 0);
        result = 31 * result + (iccData != null ? iccData.hashCode() : 0);
        result = 31 * result + (sred != null ? sred.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (verificationMethod != null ? verificationMethod.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        return result;
    }

    public void setFallbackReason(String fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    public void setIccData(BackendExecuteTransactionIccDataDTO iccData) {
        this.iccData = iccData;
    }

    public void setMac(BackendExecuteTransactionEncryptedDataDTO mac) {
        this.mac = mac;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.maskedAccountNumber = maskedAccountNumber;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPaymentScheme(String paymentScheme) {
        this.paymentScheme = paymentScheme;
    }

    public void setPin(BackendExecuteTransactionEncryptedDataDTO pin) {
        this.pin = pin;
    }

    public void setReader(BackendExecuteTransactionReaderDataDTO reader) {
        this.reader = reader;
    }

    public void setSred(BackendExecuteTransactionEncryptedDataDTO sred) {
        this.sred = sred;
    }

    public void setVerificationMethod(String verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    /**
     * String fields print in single quotes and nested DTOs through their own toString; a null
     * field shows as the text null.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionCardPresentDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", maskedTrack2='" + maskedTrack2 + '\'' +
                ", mode='" + mode + '\'' +
                ", fallbackReason='" + fallbackReason + '\'' +
                ", iccData='" + iccData + '\'' +
                ", sred=" + sred +
                ", pin=" + pin +
                ", mac=" + mac +
                ", verificationMethod='" + verificationMethod + '\'' +
                ", reader=" + reader +
                '}';
    }
}
