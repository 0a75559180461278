/*
 * Single labelled receipt value, tagged with the ReceiptLineItemKey that identifies it.
 */
package io.mpos.transactions.receipts;

import java.io.Serializable;

public interface ReceiptLineItem extends Serializable{
    String getLabel();

    String getValue();

    ReceiptLineItemKey getKey();
}
