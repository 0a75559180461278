/*
 * Builds and serves a receipt. Line items are stored in one map by key, in insertion order, and
 * each add method also appends its item to one of three section lists. Named getters look items up
 * in the map, section getters return read-only views of the lists, and print renders every mapped
 * item followed by optional signature and tip lines.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceiptImpl implements Receipt {
    /**
     * LinkedHashMap keeps first-insertion order for print; putting an item under an existing key
     * replaces it in place without moving it.
     */
    private Map<ReceiptLineItemKey, ReceiptLineItem> lineItemsByKey = new LinkedHashMap<>();

    /**
     * The section lists keep every added item, even one whose key was later replaced in the map,
     * so a list can hold two items for one key.
     */
    private List<ReceiptLineItem> clearingDetailsItems = new ArrayList<>();
    private List<ReceiptLineItem> paymentDetailsItems = new ArrayList<>();
    private List<ReceiptLineItem> merchantDetailsItems = new ArrayList<>();

    private boolean signatureLineRequired;
    private boolean tipLineRequired;

    public void putLineItem(ReceiptLineItem item) {
        lineItemsByKey.put(item.getKey(), item);
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    /**
     * The map update comes first; the list order is simply the order of calls.
     */
    public void addClearingDetail(ReceiptLineItem item) {
        putLineItem(item);
        clearingDetailsItems.add(item);
    }

    public void setTipLineRequired(boolean tipLineRequired) {
        this.tipLineRequired = tipLineRequired;
    }

    public void addPaymentDetail(ReceiptLineItem item) {
        putLineItem(item);
        paymentDetailsItems.add(item);
    }

    public void addMerchantDetail(ReceiptLineItem item) {
        putLineItem(item);
        merchantDetailsItems.add(item);
    }

    @Override
    public ReceiptLineItem getAmountAndCurrency() {
        return lineItemsByKey.get(ReceiptLineItemKey.AMOUNT_AND_CURRENCY);
    }

    @Override
    public List<ReceiptLineItem> getClearingDetails() {
        // An unmodifiable view of the live list: later additions show through, but callers cannot
        // change it.
        return Collections.unmodifiableList(clearingDetailsItems);
    }

    @Override
    public ReceiptLineItem getDate() {
        return lineItemsByKey.get(ReceiptLineItemKey.DATE);
    }

    @Override
    public ReceiptLineItem getDccConversionRate() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_CONVERSION_RATE);
    }

    @Override
    public ReceiptLineItem getDccConvertedAmountAndCurrency() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY);
    }

    @Override
    public ReceiptLineItem getDccDisclaimer() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_DISCLAIMER);
    }

    @Override
    public ReceiptLineItem getIdentifier() {
        return  lineItemsByKey.get(ReceiptLineItemKey.IDENTIFIER);
    }

    @Override
    public List<ReceiptLineItem> getMerchantDetails() {
        return Collections.unmodifiableList(merchantDetailsItems);
    }

    @Override
    public List<ReceiptLineItem> getPaymentDetails() {
        return Collections.unmodifiableList(paymentDetailsItems);
    }

    @Override
    public ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key) {
        // A null key returns null before the map is consulted.
        if(key == null){
            return null;
        }
        return lineItemsByKey.get(key);
    }

    /**
     * Never returns null: each miss creates a new NullReceiptLineItem with the requested key, even
     * a null key.
     */
    @Override
    public ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key) {
        ReceiptLineItem receiptLineItem = getReceiptLineItem(key);
        if(receiptLineItem != null){
            return receiptLineItem;
        }

        return new NullReceiptLineItem(key);
    }

    @Override
    public ReceiptLineItem getReceiptType() {
        return lineItemsByKey.get(ReceiptLineItemKey.RECEIPT_TYPE);
    }

    @Override
    public ReceiptLineItem getStatusText() {
        return lineItemsByKey.get(ReceiptLineItemKey.STATUS_TEXT);
    }

    @Override
    public ReceiptLineItem getSubject() {
        return lineItemsByKey.get(ReceiptLineItemKey.SUBJECT);
    }

    @Override
    public ReceiptLineItem getTime() {
        return lineItemsByKey.get(ReceiptLineItemKey.TIME);
    }

    @Override
    public ReceiptLineItem getTransactionType() {
        return lineItemsByKey.get(ReceiptLineItemKey.TRANSACTION_TYPE);
    }

    @Override
    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    @Override
    public boolean isTipLineRequired() {
        return tipLineRequired;
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();

        // Each item takes one line. The label and a tab are written only when the label is
        // non-empty, and the value only when it is non-empty, so an item with neither still adds a
        // blank line. For example, label Amount and value 5.00 give Amount, a tab, then 5.00.
        for (ReceiptLineItem item : lineItemsByKey.values()) {
            if (item.getLabel() != null && item.getLabel().length() > 0) {
                builder.append(item.getLabel());
                builder.append(":\t");
            }

            if (item.getValue() != null && item.getValue().length() > 0) {
                builder.append(item.getValue());
            }
            builder.append("\n");
        }

        // The signature block comes before the tip block when both are required.
        if (isSignatureLineRequired()) {
            builder.append("\nSIGNATURE: _________________\n");
        }

        if (isTipLineRequired()) {
            // The tip and total lines each end with a newline followed by a space, so the output
            // ends in a space when a tip line is required.
            builder.append("\nTIP   : ___________________\n ");
            builder.append("\nTOTAL : ___________________\n ");
        }

        return builder.toString();
    }
}
