/*
 * Line item that returns the key, label and value passed to its constructor, any of which may be
 * null. The fields are package-private, so only code in the same package can change them later.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public class ReceiptLineItemImpl implements ReceiptLineItem {

    ReceiptLineItemKey key;
    String label;
    String value;

    public ReceiptLineItemImpl(ReceiptLineItemKey key, String label, String value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }

    @Override
    public ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValue() {
        return value;
    }
}
