/*
 * Placeholder line item that keeps its key but returns null for label and value, so callers can
 * use a missing item without first checking the item for null.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public class NullReceiptLineItem implements ReceiptLineItem {

    private ReceiptLineItemKey key;

    public NullReceiptLineItem(ReceiptLineItemKey key) {
        this.key = key;
    }

    @Override
    public ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

}
