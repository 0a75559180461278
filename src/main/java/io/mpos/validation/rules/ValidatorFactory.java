/*
 * Assembles fail-fast ValidationExecutor chains: createValidator picks a card-data chain from the
 * payment details source, and createRefundValidator builds the refund chain. Each private builder
 * pulls the needed pieces out of the transaction's payment details once and hands them to
 * single-purpose validators. Transactions are expected to be DefaultTransaction instances carrying
 * DefaultPaymentDetails, because both are cast without a type check.
 */
package io.mpos.validation.rules;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class ValidatorFactory {

    private ValidationExecutor createMagstripeValidator(DefaultTransaction transaction) {
        Log.d("ValidatorFactory", "Creating validator for magnetic stripe");
        // The cast is needed for the detailed CVM and for the magstripe wrapper; any other payment
        // details implementation throws ClassCastException here.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();
        PaymentDetailsCustomerVerificationDetailed cvm = paymentDetails.getCustomerVerificationDetailed();

        PaymentDetailsMagstripeWrapper msWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);

        MagstripeInformation magstripeInformation = msWrapper.getMagstripeInformation();

        // A missing magstripe block yields a null track 2 and a null service code instead of an
        // exception, and the chain places MagstripeInformationValidator ahead of the expiry and
        // service-code validators.
        String track2 = magstripeInformation != null ? magstripeInformation.getMaskedTrack2() : null;
        MagstripeServiceCode serviceCode = magstripeInformation != null ? magstripeInformation.getServiceCode() : null;

        return ValidationExecutor.create()
                .failFast()
                .with(new MagstripeInformationValidator(magstripeInformation))
                .with(new SignatureCvmValidator(cvm))
                .with(new SchemeValidator(scheme))
                .with(new SourceValidator(source))
                .with(new ExpiryDateValidator(track2))
                .with(new ServiceCodeValidator(serviceCode));
    }

    private ValidationExecutor createIccValidator(DefaultTransaction transaction, ProviderMode mode) {
        Log.d("ValidatorFactory", "Creating validator for icc/nfc");

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();
        PaymentDetailsCustomerVerificationDetailed cvm = paymentDetails.getCustomerVerificationDetailed();
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);

        IccInformation iccInformation = iccWrapper.getIccInformation();
        // The same ARQC data array feeds the currency, amount and TVR validators, so all three
        // check against one reading of the card data.
        TlvObject[] dataArqcs = iccWrapper.getDataArqc();

        // The provider mode is used only by TvrValidator, and the transaction's own amount and
        // currency are checked against the ARQC data.
        return ValidationExecutor.create()
                .failFast()
                .with(new IccInformationValidator(iccInformation))
                .with(new OfflineCvmValidator(cvm))
                .with(new SchemeCvmValidator(scheme, cvm))
                .with(new CurrencyCodeValidator(transaction.getCurrency(), dataArqcs))
                .with(new AmountValidator(transaction.getAmount(), transaction.getCurrency(), dataArqcs))
                .with(new TvrValidator(dataArqcs, mode));
    }

    public ValidationExecutor createValidator(Transaction transaction, ProviderMode mode) {
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        DefaultTransaction dTx = (DefaultTransaction) transaction;

        // NFC_MAGSTRIPE goes to the ICC/NFC chain, not the magstripe one; any other source is
        // logged and the method returns null, so callers must handle a missing executor.
        switch (source) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                return createMagstripeValidator(dTx);
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                return createIccValidator(dTx, mode);
            default:
                Log.e("ValidatorFactory", "Cannot create validator for transaction with source:" + source);
        }
        return null;
    }

    public ValidationExecutor createRefundValidator(Transaction transaction, TransactionParameters parameters) {
        Log.d("ValidatorFactory", "Creating validator for refunds");
        // Ordered so that parameter shape and transaction existence and status are checked before
        // the amount comparison, which reads the referenced transaction's amount and currency.
        return ValidationExecutor.create()
                .failFast()
                .with(new RefundParametersValidator(parameters))
                .with(new RefundStatusValidator(transaction))
                .with(new RefundAmountCurrencyValidator(transaction, parameters));

    }
}
