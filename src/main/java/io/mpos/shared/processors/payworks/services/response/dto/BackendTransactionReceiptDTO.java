/*
 * Models a receipt as the backend lays it out. Each fixed line is a BackendReceiptLineItemDTO with
 * key, label and value. Merchant, clearing and payment details are lists of such lines, and two
 * flags say whether a signature line and a tip line should be shown. This class has no NON_NULL
 * inclusion, so under Jackson's default inclusion any unset line is written as null. Readers of
 * this object should therefore expect null for any line the backend left out.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * A receipt as the backend formats it: fixed lines plus merchant, clearing and payment
 * detail lines.
 */
public class BackendTransactionReceiptDTO {

    /**
     * Every single-line field has the same three-part shape: the backend key, the printed label
     * and the value. A renderer can therefore print any of them the same way.
     */
    BackendReceiptLineItemDTO receiptType;
    BackendReceiptLineItemDTO transactionType;
    BackendReceiptLineItemDTO identifier;
    BackendReceiptLineItemDTO amountAndCurrency;
    BackendReceiptLineItemDTO includedTipAmountAndCurrency;
    BackendReceiptLineItemDTO date;
    BackendReceiptLineItemDTO time;
    BackendReceiptLineItemDTO statusText;
    BackendReceiptLineItemDTO subject;
    /**
     * The three dcc fields are independent nullable lines. Code that prints one should check each
     * for null rather than assume the others are present.
     */
    BackendReceiptLineItemDTO dccConversionRate;
    BackendReceiptLineItemDTO dccConvertedAmountAndCurrency;
    BackendReceiptLineItemDTO dccDisclaimer;
    /**
     * Variable-length groups of lines kept as lists. Null and empty lists are distinct, so check
     * for null before iterating.
     */
    List<BackendReceiptLineItemDTO> merchantDetails;
    List<BackendReceiptLineItemDTO> clearingDetails;
    List<BackendReceiptLineItemDTO> paymentDetails;
    /**
     * A primitive boolean, so it reads as false when the backend omits it. The same holds for
     * tipLineRequired.
     */
    boolean signatureLineRequired;
    boolean tipLineRequired;

    public BackendReceiptLineItemDTO getAmountAndCurrency() {
        return amountAndCurrency;
    }

    public List<BackendReceiptLineItemDTO> getClearingDetails() {
        return clearingDetails;
    }

    public BackendReceiptLineItemDTO getDate() {
        return date;
    }

    public BackendReceiptLineItemDTO getDccConversionRate() {
        return dccConversionRate;
    }

    public BackendReceiptLineItemDTO getDccConvertedAmountAndCurrency() {
        return dccConvertedAmountAndCurrency;
    }

    public BackendReceiptLineItemDTO getDccDisclaimer() {
        return dccDisclaimer;
    }

    public BackendReceiptLineItemDTO getIdentifier() {
        return identifier;
    }

    public BackendReceiptLineItemDTO getIncludedTipAmountAndCurrency() {
        return includedTipAmountAndCurrency;
    }

    public List<BackendReceiptLineItemDTO> getMerchantDetails() {
        return merchantDetails;
    }

    public List<BackendReceiptLineItemDTO> getPaymentDetails() {
        return paymentDetails;
    }

    public BackendReceiptLineItemDTO getReceiptType() {
        return receiptType;
    }

    public BackendReceiptLineItemDTO getStatusText() {
        return statusText;
    }

    public BackendReceiptLineItemDTO getSubject() {
        return subject;
    }

    public BackendReceiptLineItemDTO getTime() {
        return time;
    }

    public BackendReceiptLineItemDTO getTransactionType() {
        return transactionType;
    }

    /**
     * The "is" prefix for a primitive boolean makes the bean property name signatureLineRequired,
     * matching the field.
     */
    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    public boolean isTipLineRequired() {
        return tipLineRequired;
    }

    public void setAmountAndCurrency(BackendReceiptLineItemDTO amountAndCurrency) {
        this.amountAndCurrency = amountAndCurrency;
    }

    public void setClearingDetails(List<BackendReceiptLineItemDTO> clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public void setDate(BackendReceiptLineItemDTO date) {
        this.date = date;
    }

    public void setDccConversionRate(BackendReceiptLineItemDTO dccConversionRate) {
        this.dccConversionRate = dccConversionRate;
    }

    public void setDccConvertedAmountAndCurrency(BackendReceiptLineItemDTO dccConvertedAmountAndCurrency) {
        this.dccConvertedAmountAndCurrency = dccConvertedAmountAndCurrency;
    }

    public void setDccDisclaimer(BackendReceiptLineItemDTO dccDisclaimer) {
        this.dccDisclaimer = dccDisclaimer;
    }

    public void setIdentifier(BackendReceiptLineItemDTO identifier) {
        this.identifier = identifier;
    }

    public void setIncludedTipAmountAndCurrency(BackendReceiptLineItemDTO includedTipAmountAndCurrency) {
        this.includedTipAmountAndCurrency = includedTipAmountAndCurrency;
    }

    public void setMerchantDetails(List<BackendReceiptLineItemDTO> merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public void setPaymentDetails(List<BackendReceiptLineItemDTO> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public void setReceiptType(BackendReceiptLineItemDTO receiptType) {
        this.receiptType = receiptType;
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    public void setStatusText(BackendReceiptLineItemDTO statusText) {
        this.statusText = statusText;
    }

    public void setSubject(BackendReceiptLineItemDTO subject) {
        this.subject = subject;
    }

    public void setTime(BackendReceiptLineItemDTO time) {
        this.time = time;
    }

    public void setTipLineRequired(boolean tipLineRequired) {
        this.tipLineRequired = tipLineRequired;
    }

    public void setTransactionType(BackendReceiptLineItemDTO transactionType) {
        this.transactionType = transactionType;
    }
}
