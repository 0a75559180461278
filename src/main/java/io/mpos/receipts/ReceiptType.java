/*
 * Tells the customer copy of a receipt apart from the merchant copy.
 */
package io.mpos.receipts;

public enum ReceiptType {
    CUSTOMER, MERCHANT;
}
