/*
 * Describes a printable, serializable receipt built from ReceiptLineItem values: single items for
 * header, amount and DCC fields, lists for the merchant, payment and clearing groups, two flags
 * for signature and tip lines, and lookups by ReceiptLineItemKey.
 */
package io.mpos.transactions.receipts;

import java.io.Serializable;
import java.util.List;

public interface Receipt extends Serializable{

    /**
     * Returns the whole receipt as one String, with the layout set by the implementing class.
     */
    String print();

    ReceiptLineItem getIdentifier();

    ReceiptLineItem getReceiptType();

    ReceiptLineItem getDate();

    ReceiptLineItem getTime();

    ReceiptLineItem getStatusText();

    List<ReceiptLineItem> getMerchantDetails();

    ReceiptLineItem getSubject();

    List<ReceiptLineItem> getPaymentDetails();

    ReceiptLineItem getAmountAndCurrency();

    ReceiptLineItem getTransactionType();

    boolean isSignatureLineRequired();

    boolean isTipLineRequired();

    List<ReceiptLineItem> getClearingDetails();

    ReceiptLineItem getDccDisclaimer();

    ReceiptLineItem getDccConvertedAmountAndCurrency();

    ReceiptLineItem getDccConversionRate();

    ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key);


    ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key);

}
