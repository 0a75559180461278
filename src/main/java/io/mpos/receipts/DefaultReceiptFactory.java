/*
 * Builds merchant and customer receipts by filling a receipt object with line items: transaction
 * data, merchant details from the configuration, card payment details and an acquirer identifier.
 * Both public methods go through buildReceipt and differ only in the receipt type. That type is
 * printed as a line item and decides whether a signature line is requested. Every entry is made by
 * ReceiptLineItemFactory, which attaches a localized label and, for value items, may replace the
 * value with a localized one. The transaction and its payment details are cast to their default
 * implementations, so any other implementation fails with ClassCastException.
 */
package io.mpos.receipts;

import io.mpos.receipts.impl.EmvTransactionData;
import io.mpos.receipts.impl.ReceiptImpl;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.Locale;

public class DefaultReceiptFactory implements ReceiptFactory {

    private final ReceiptLocalization localization;
    private final Configuration configuration;
    private final ReceiptLineItemFactory lineItemFactory;
    /**
     * Produces the strings for transaction type, payment source and verification that
     * createValueItem then tries to localize.
     */
    private final DTOConversionHelper conversionHelper;

    /**
     * The locale and localization go into the line item factory that formats every entry. The
     * configuration is read on each build to get the merchant details.
     */
    public DefaultReceiptFactory(final Locale locale, final ReceiptLocalization localization, final Configuration configuration) {
        this.localization = localization;
        this.configuration = configuration;
        this.lineItemFactory = new ReceiptLineItemFactory(locale, localization);
        this.conversionHelper = new DTOConversionHelper();
    }

    /**
     * Each step appends to the same receipt, in this order: transaction items, merchant details,
     * payment details, acquirer identifier.
     */
    private Receipt buildReceipt(ReceiptType receiptType, Transaction transaction) {
        final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        final ReceiptImpl result = new ReceiptImpl();
        addTransactionItems(receiptType, result, defaultTransaction);
        addMerchantDetails(result);
        addPaymentDetails(result, defaultTransaction);
        addAcquirerIdentifier(result, defaultTransaction);
        return result;
    }

    /**
     * Status is added twice. STATUS_TEXT is a value item, so its text may be swapped for a
     * localized value, while STATUS keeps the raw enum name. The date and time lines both come
     * from the creation timestamp.
     */
    private void addTransactionItems(ReceiptType receiptType, ReceiptImpl result, DefaultTransaction defaultTransaction) {
        result.putLineItem(lineItemFactory.createAmountItem(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, defaultTransaction.getCurrency(), defaultTransaction.getAmount()));
        result.putLineItem(lineItemFactory.createValueItem(ReceiptLineItemKey.RECEIPT_TYPE, receiptType.name()));
        result.putLineItem(lineItemFactory.createValueItem(ReceiptLineItemKey.TRANSACTION_TYPE, conversionHelper.createTransactionTypeString(defaultTransaction.getType())));
        result.putLineItem(lineItemFactory.createValueItem(ReceiptLineItemKey.STATUS_TEXT, defaultTransaction.getStatus().name()));
        result.putLineItem(lineItemFactory.createItem(ReceiptLineItemKey.STATUS, defaultTransaction.getStatus().name()));
        result.putLineItem(lineItemFactory.createItem(ReceiptLineItemKey.SUBJECT, defaultTransaction.getSubject()));
        result.putLineItem(lineItemFactory.createItem(ReceiptLineItemKey.IDENTIFIER, defaultTransaction.getIdentifier()));

        result.putLineItem(lineItemFactory.createDateItem(defaultTransaction.getCreatedTimestamp()));
        result.putLineItem(lineItemFactory.createTimeItem(defaultTransaction.getCreatedTimestamp()));
        // The tip line is added only when an included tip amount is present. getDetails() itself
        // is dereferenced on every call.
        if (defaultTransaction.getDetails().getIncludedTipAmount() != null) {
            result.putLineItem(lineItemFactory.createAmountItem(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, defaultTransaction.getCurrency(), defaultTransaction.getDetails().getIncludedTipAmount()));
        }
        // Only the merchant copy can ask for a signature line; a customer receipt never sets it.
        if (receiptType == ReceiptType.MERCHANT && requiresSignatureOnReceipt(defaultTransaction)) {
            result.setSignatureLineRequired(true);
        }
    }

    /**
     * Skipped entirely when the configuration has no merchant details. Otherwise all seven fields
     * are added, each passed to createItem as returned.
     */
    private void addMerchantDetails(final ReceiptImpl result) {
        final MerchantDetails merchantDetails = this.configuration.getMerchantDetails();
        if (merchantDetails == null) {
            return;
        }

        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, merchantDetails.getPublicName()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, merchantDetails.getAddress()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, merchantDetails.getZip()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, merchantDetails.getCity()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, merchantDetails.getCountry()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, merchantDetails.getContact()));
        result.addMerchantDetail(lineItemFactory.createItem(ReceiptLineItemKey.MERCHANT_DETAILS_ADDITIONAL_INFORMATION, merchantDetails.getAdditionalInformation()));
    }

    /**
     * Adds nothing when merchant details or the scheme is missing. getPaymentDetails() is
     * dereferenced before either check. The identifier is looked up by scheme, and the lookup
     * result is added as a clearing line as it stands.
     */
    private void addAcquirerIdentifier(ReceiptImpl result, DefaultTransaction defaultTransaction) {
        final PaymentDetailsScheme paymentDetailsScheme = defaultTransaction.getPaymentDetails().getScheme();
        final MerchantDetails merchantDetails = this.configuration.getMerchantDetails();
        if (merchantDetails == null) {
            return;
        }

        if (paymentDetailsScheme == null) {
            return;
        }

        final String acquirerIdentifier = merchantDetails.getAcquirerIdentifiers().get(paymentDetailsScheme);
        result.addClearingDetail(lineItemFactory.createItem(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, acquirerIdentifier));
    }

    /**
     * Three conditions must all hold: the status is APPROVED or ACCEPTED, the detailed
     * verification is present and requires a signature, and the signature wrapper reports
     * ON_RECEIPT. Example: an approved transaction whose verification requires a signature, but
     * whose wrapper reports another type, gets no signature line.
     */
    private boolean requiresSignatureOnReceipt(DefaultTransaction transaction) {
        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        final boolean isSucceeded = transaction.getStatus() == TransactionStatus.APPROVED || transaction.getStatus() == TransactionStatus.ACCEPTED;
        final boolean requiresSignature = defaultPaymentDetails.getCustomerVerificationDetailed() != null && defaultPaymentDetails.getCustomerVerificationDetailed().requiresSignature();
        return isSucceeded && requiresSignature && PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getType());
    }

    /**
     * Only EMV and magstripe sources get payment details; any other source returns before the
     * source, scheme and verification lines. For the two handled sources, the source-specific
     * lines come first, then the source, then the scheme or label, then the verification.
     */
    private void addPaymentDetails(ReceiptImpl result, DefaultTransaction defaultTransaction) {
        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();

        if (defaultPaymentDetails.getSource().isEmv()) {
            addIccDetails(result, defaultTransaction);
        } else if (defaultPaymentDetails.getSource().isMagstripe()) {
            addMagstripeDetails(result, defaultTransaction);
        } else {
            return;
        }

        if (defaultPaymentDetails.getSource() != null) {
            result.addPaymentDetail(lineItemFactory.createValueItem(ReceiptLineItemKey.PAYMENT_DETAILS_SOURCE, conversionHelper.createPaymentDetailsSourceString(defaultPaymentDetails.getSource())));
        }

        final PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(defaultPaymentDetails.getScheme());

        // The EMV receipt details are read for magstripe transactions as well, because this code
        // runs after either branch.
        final EmvTransactionData emvTransactionData = defaultTransaction.getReceiptDetails();

        // The EMV application label wins over the scheme name. With no label and a null or UNKNOWN
        // scheme, no scheme line is added.
        if (emvTransactionData.getApplicationLabel() != null) {
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, emvTransactionData.getApplicationLabel()));
        } else if (defaultPaymentDetails.getScheme() != null && defaultPaymentDetails.getScheme() != PaymentDetailsScheme.UNKNOWN) {
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, schemesContainer.getSchemeName()));
        }

        // The verification value is localized through createValueItem, so the converted string
        // works as the lookup key.
        if (defaultPaymentDetails.getCustomerVerificationDetailed() != null) {
            result.addPaymentDetail(lineItemFactory.createValueItem(ReceiptLineItemKey.PAYMENT_DETAILS_CUSTOMER_VERIFICATION,
                    conversionHelper.createPaymentDetailsCustomerVerificationDetailedString(defaultPaymentDetails.getCustomerVerificationDetailed())));
        }
    }

    /**
     * Adds the application id and the card sequence number when they are present, then a masked
     * account number when masked track 2 data is available.
     */
    private void addIccDetails(ReceiptImpl result, DefaultTransaction defaultTransaction) {
        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();

        final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(defaultPaymentDetails);
        final IccInformation iccInformation = iccWrapper.getIccInformation();
        final EmvTransactionData emvTransactionData = defaultTransaction.getReceiptDetails();

        if (emvTransactionData.getApplicationId() != null) {
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_EMV_APPLICATION_ID, emvTransactionData.getApplicationId()));
        }

        if (iccWrapper.getCardSequenceNumber() != null) {
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER, iccWrapper.getCardSequenceNumber()));
        }

        // The account number is parsed out of the masked track 2 data and then masked again before
        // it reaches the receipt.
        if (iccInformation != null && iccInformation.getMaskedTrack2() != null) {
            final String cardNumberFromPrivate = CardHelper.parseAccountNumberFromTrack2(iccInformation.getMaskedTrack2());
            final String maskedAccountNumber = CardHelper.maskAccountNumber(cardNumberFromPrivate);
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, maskedAccountNumber));
        }
    }

    /**
     * Prints only the masked account number taken from the magstripe track 2 data; no other
     * magstripe field is added.
     */
    private void addMagstripeDetails(ReceiptImpl result, DefaultTransaction defaultTransaction) {
        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();

        final PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(defaultPaymentDetails);
        final MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();

        if (magstripeInformation != null && magstripeInformation.getMaskedTrack2() != null) {
            final String cardNumberFromPrivate = CardHelper.parseAccountNumberFromTrack2(magstripeInformation.getMaskedTrack2());
            final String maskedAccountNumber = CardHelper.maskAccountNumber(cardNumberFromPrivate);
            result.addPaymentDetail(lineItemFactory.createItem(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, maskedAccountNumber));
        }
    }

    @Override
    public Receipt createMerchantReceipt(Transaction transaction) {
        return buildReceipt(ReceiptType.MERCHANT, transaction);
    }

    @Override
    public Receipt createCustomerReceipt(Transaction transaction) {
        return buildReceipt(ReceiptType.CUSTOMER, transaction);
    }

}
