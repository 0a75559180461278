/*
 * Builds customer and merchant receipts for a transaction. Both public methods go through
 * buildReceipt with a receipt type string. buildReceipt first adds fixed header, card, clearing
 * and merchant lines through addReceiptLines, then adds lines taken from the transaction: type,
 * subject, identifier, formatted amount, status and an optional tip. Two flags finish the receipt:
 * a signature line, only on merchant receipts that pass hasSignatureOnReceipt, and a tip line
 * while the transaction is still tip adjustable.
 */
package io.mpos.mock.provider;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.receipts.impl.ReceiptImpl;
import io.mpos.receipts.impl.ReceiptLineItemImpl;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.Locale;

public class MockReceiptFormatter {

    private Receipt buildReceipt(String receiptType, Locale locale, Transaction transaction) {
        ReceiptImpl receipt = new ReceiptImpl();
        // Only an APPLIED DCC status adds the conversion lines; any other status leaves them out.
        boolean dccApplied = transaction.getDccDetails().getStatus() == DccStatus.APPLIED;
        addReceiptLines(receiptType, transaction.getMode(), receipt, dccApplied);

        // A null transaction type is shown as CHARGE, so this line never calls name() on null.
        TransactionType transactionType = transaction.getType() != null ? transaction.getType() : TransactionType.CHARGE;
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", transactionType.name()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", transaction.getSubject()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", transaction.getIdentifier()));
        // The amount is formatted with the transaction's currency in the caller's locale.
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", new CurrencyWrapper(transaction.getCurrency(), locale).formatAmountAndCurrency(transaction.getAmount())));
        // The transaction status must be non-null here, because calling name() on null throws a
        // NullPointerException.
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", transaction.getStatus().name()));

        // The tip line appears only when an included tip amount is set. A zero tip is not null, so
        // it is still printed.
        if (transaction.getDetails().getIncludedTipAmount() != null) {
            String tipAmountAndCurrency = new CurrencyWrapper(transaction.getCurrency(), locale).formatAmountAndCurrency(transaction.getDetails().getIncludedTipAmount());
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, "Tip", tipAmountAndCurrency));
        }

        // receiptType is compared with the exact string passed by buildMerchantReceipt, so
        // customer receipts never get a signature line.
        if (receiptType.equals("Merchant") && hasSignatureOnReceipt(transaction)) {
            receipt.setSignatureLineRequired(true);
        }

        if (isTipAdjustable(transaction)) {
            receipt.setTipLineRequired(true);
        }

        return receipt;
    }

    /**
     * Writes the same values whatever the transaction, with two exceptions. The three DCC lines
     * are added only when dccApplied is true. The transaction, authorization and terminal clearing
     * details are added only in ONLINE mode.
     */
    private void addReceiptLines(String receiptType, TransactionMode mode, ReceiptImpl receipt, boolean dccApplied) {
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.RECEIPT_TYPE, "Type", receiptType + " Receipt"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DATE, "Date", "1/1/2015"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TIME, "Time", "9:00:00 AM"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS_TEXT, "Status text", "Please retain receipt!"));
        receipt.addPaymentDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "Card", "PPC MCD 01 v20"));
        receipt.addPaymentDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "Account", "XXXX XXXX XXXX 0010"));
        receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "Merchant ID", "10000123"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "Merchant name", "Sample Merchant"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "Merchant address", "Example Street 2"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "Merchant zip", "10002"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "Merchant city", "Munich"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "Merchant country", "Germany"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "Contact", "+49 123 456 78"));

        if (dccApplied) {
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_CONVERSION_RATE, "Conversion rate", "1 EUR = 1.43 USD"));
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY, "DCC Converted Amount", "USD 1.20"));
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_DISCLAIMER, "DCC DISCLAIMER", "DCC Disclaimer Text"));
        }
        if (mode == TransactionMode.ONLINE) {
            receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "Transaction", "123456"));
            receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "Authorization", "123/456"));
            receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "Terminal ID", "1E2345"));
        }
    }

    /**
     * Returns true only when all three conditions hold: verification is SIGNATURE or
     * PIN_AND_SIGNATURE, the status is APPROVED or ACCEPTED, and the signature wrapper reports
     * ON_RECEIPT. A declined transaction with signature verification, for example, returns false
     * without building the wrapper.
     */
    private boolean hasSignatureOnReceipt(Transaction transaction) {
        boolean hasPinOrSignatureReceipt = (transaction.getPaymentDetails().getCustomerVerification() == PaymentDetailsCustomerVerification.SIGNATURE
                || transaction.getPaymentDetails().getCustomerVerification() == PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE
        );

        if ((transaction.getStatus() == TransactionStatus.APPROVED
                || transaction.getStatus() == TransactionStatus.ACCEPTED)
                && hasPinOrSignatureReceipt) {
            // The payment details must be a DefaultPaymentDetails at this point; any other
            // implementation throws a ClassCastException.
            PaymentDetailsSignatureWrapper paymentDetailsSignatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
            return PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(paymentDetailsSignatureWrapper.getType());
        }
        return false;
    }

    /**
     * Only ADJUSTABLE counts. ADJUSTED and NOT_ADJUSTABLE both leave the tip line off.
     */
    private boolean isTipAdjustable(Transaction transaction) {
        return TipAdjustStatus.ADJUSTABLE == transaction.getDetails().getTipAdjustStatus();

    }

    public Receipt buildCustomerReceipt(Locale locale, Transaction transaction) {
        return buildReceipt("Customer", locale, transaction);
    }

    public Receipt buildMerchantReceipt(Locale locale, Transaction transaction) {
        return buildReceipt("Merchant", locale, transaction);
    }
}
