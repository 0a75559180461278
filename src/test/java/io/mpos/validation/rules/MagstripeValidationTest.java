/*
 * Runs the magstripe validator chain, picked by ValidatorFactory for a built swipe transaction in
 * TEST mode, and checks that a good swipe passes and that each broken part gives its own error
 * code. Test transactions are VISA 5.00 EUR charges with SRED data and KSN set and a track 2
 * string built from an expiry relative to today and a service code. Because the chain stops at the
 * first failing rule, a transaction with several faults shows which rule runs first.
 */
package io.mpos.validation.rules;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.validation.transaction.error.ValidationErrorCode;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The offline magstripe chain: information, signature CVM, scheme, source, expiry, service code.
 */
public class MagstripeValidationTest {

    /**
     * Gives the expiry as YYMM, counted in months from the current month; Calendar.MONTH starts at
     * 0, hence the added 1.
     */
    private static String expiry(int monthsFromNow) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, monthsFromNow);
        return String.format("%02d%02d", when.get(Calendar.YEAR) % 100, when.get(Calendar.MONTH) + 1);
    }

    /**
     * SRED data and KSN are always filled so the information check passes unless a test clears one
     * of them.
     */
    private static DefaultTransaction swipe(PaymentDetailsSource source, PaymentDetailsCustomerVerificationDetailed cvm, String track2) {
        DefaultPaymentDetails details = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.VISA, source, cvm);
        MagstripeInformation information = new MagstripeInformation(track2);
        information.setSredData("AABB");
        information.setSredKSN("FFFF0000");
        new PaymentDetailsMagstripeWrapper(details).setMagstripeInformation(information);
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal("5.00"), Currency.EUR, TransactionType.CHARGE);
        transaction.setPaymentDetails(details);
        return transaction;
    }

    /**
     * Track 2 layout: start sentinel ;, account number, = separator, four expiry digits, three
     * service-code digits, discretionary data, end sentinel ?.
     */
    private static String track(String expiry, String serviceCode) {
        return ";4111111111111111=" + expiry + serviceCode + "0000012300000?";
    }

    /**
     * ValidatorFactory chooses the rules from the transaction's source, so the swipe source
     * decides that the magstripe chain runs.
     */
    private static ValidationResult validate(DefaultTransaction transaction) {
        return new ValidatorFactory().createValidator(transaction, ProviderMode.TEST).validate();
    }

    private static void assertFirstError(ValidationErrorCode expected, ValidationResult result) {
        assertFalse(result.isSuccess());
        // fail fast: the first failing rule is the only one reported
        assertEquals(1, result.getErrors().size());
        assertEquals(expected.getCode(), result.getErrors().get(0).getErrorCode());
    }

    @Test
    public void plainSignedSwipeWithoutChipPasses() {
        // The error list is the failure message, so a failing run shows which rule rejected it.
        ValidationResult result = validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(12), "101")));
        assertTrue(result.getErrors().toString(), result.isSuccess());
    }

    @Test
    public void eachMagstripeRuleRejectsWithItsOwnCode() {
        String good = track(expiry(12), "101");
        assertFirstError(ValidationErrorCode.SOURCE_INDICATES_FALLBACK,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, good)));
        assertFirstError(ValidationErrorCode.CVM_INVALID,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, good)));
        // A service code starting with 2 is rejected, while 101 passes.
        assertFirstError(ValidationErrorCode.SERVICE_CODE_INVALID,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(12), "201"))));
        // A third service-code digit of 0 is rejected too.
        assertFirstError(ValidationErrorCode.SERVICE_CODE_INVALID,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(12), "120"))));

        // This swipe breaks the CVM, expiry and service code rules as well, yet the missing KSN is
        // the one reported, so the information check runs before those rules.
        DefaultTransaction noSred = swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, track(expiry(-1), "201"));
        new PaymentDetailsMagstripeWrapper(noSred.getPaymentDetails()).getMagstripeInformation().setSredKSN(null);
        assertFirstError(ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT, validate(noSred));
    }

    @Test
    public void cardIsValidThroughItsExpiryMonth() {
        // expiry(0) is the current month, which still passes; the card stays valid until that
        // month ends.
        assertTrue(validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(0), "101"))).isSuccess());
        assertFirstError(ValidationErrorCode.EXPIRY_INVALID,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(-1), "101"))));
        assertFirstError(ValidationErrorCode.EXPIRY_INVALID,
                validate(swipe(PaymentDetailsSource.MAGNETIC_STRIPE, PaymentDetailsCustomerVerificationDetailed.SIGNATURE, track(expiry(-12), "101"))));
    }

    @Test
    public void missingOrUnreadableExpiry() {
        // A string without = gives no expiry field to find, so the error is EXPIRY_NOT_PRESENT,
        // not EXPIRY_INVALID.
        assertFirstError(ValidationErrorCode.EXPIRY_NOT_PRESENT,
                ValidationExecutor.create().with(new ExpiryDateValidator("not a track")).validate());
        // an '=' in place of the expiry leaves no month or year to read
        assertFirstError(ValidationErrorCode.EXPIRY_INVALID,
                ValidationExecutor.create().with(new ExpiryDateValidator("4111111111111111D=1010000")).validate());
        // A null track is reported as missing track 2 data before any expiry check.
        assertFirstError(ValidationErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT,
                ValidationExecutor.create().with(new ExpiryDateValidator(null)).validate());
    }
}
