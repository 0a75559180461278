/*
 * Builds a refund validator from ValidatorFactory for a charge and a set of refund parameters,
 * runs it and checks the outcome. Each case gets a fresh validator through validate. The charge
 * and refundOf inputs pass unless one property is changed. Each failing case must yield exactly
 * one error with the expected ValidationErrorCode, so each test pins down which single check
 * rejects the input.
 */
package io.mpos.validation.rules;

import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.validation.transaction.error.ValidationErrorCode;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The refund chain of ValidatorFactory: parameters, then status, then amount and currency.
 */
public class RefundValidationTest {

    /**
     * The currency is always EUR, and the GBP case relies on that mismatch.
     */
    private static DefaultTransaction charge(String amount, TransactionStatus status, RefundDetailsStatus refundStatus) {
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal(amount), Currency.EUR, TransactionType.CHARGE);
        transaction.setStatus(status);
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsStatus(refundStatus);
        transaction.setRefundDetails(refundDetails);
        return transaction;
    }

    /**
     * Refund parameters that reference a transaction by identifier only, with no amount or
     * currency.
     */
    private static TransactionParameters refundOf(String identifier) {
        return new TransactionParameters.Builder().refund(identifier).build();
    }

    /**
     * The size check fails an input that trips several checks. Codes are compared as values
     * through getCode.
     */
    private static void assertSingleError(ValidationErrorCode expected, ValidationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(1, result.getErrors().size());
        assertEquals(expected.getCode(), result.getErrors().get(0).getErrorCode());
    }

    private static ValidationResult validate(DefaultTransaction transaction, TransactionParameters parameters) {
        return new ValidatorFactory().createRefundValidator(transaction, parameters).validate();
    }

    @Test
    public void parametersMustReferenceATransactionAndPairAmountWithCurrency() {
        DefaultTransaction refundable = charge("10.00", TransactionStatus.ACCEPTED, RefundDetailsStatus.REFUNDABLE_FULL_ONLY);

        // Baseline: an accepted, fully refundable charge with an identifier-only refund passes, so
        // each later failure comes from the one altered input.
        assertTrue(validate(refundable, refundOf("tx-1")).isSuccess());
        // a standalone refund names no transaction
        assertSingleError(ValidationErrorCode.REFUND_PARAMETERS_INVALID,
                validate(refundable, new TransactionParameters.Builder().refund(new BigDecimal("10.00"), Currency.EUR).build()));
        // An identifier with an amount but no currency is rejected. The next case is the reverse,
        // so amount and currency must come together.
        assertSingleError(ValidationErrorCode.REFUND_PARAMETERS_INVALID,
                validate(refundable, new TransactionParameters.Builder().refund("tx-1").amountAndCurrency(new BigDecimal("10.00"), null).build()));
        assertSingleError(ValidationErrorCode.REFUND_PARAMETERS_INVALID,
                validate(refundable, new TransactionParameters.Builder().refund("tx-1").amountAndCurrency(null, Currency.EUR).build()));
        // a charge is not a refund even with a referenced identifier
        assertSingleError(ValidationErrorCode.REFUND_PARAMETERS_INVALID,
                validate(refundable, new TransactionParameters.Builder().capture("tx-1").build()));
    }

    @Test
    public void onlyAcceptedFullyRefundableTransactionsPass() {
        // A null transaction stands for an identifier that matched nothing.
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND, validate(null, refundOf("tx-1")));
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_STATUS_INVALID,
                validate(charge("10.00", TransactionStatus.DECLINED, RefundDetailsStatus.REFUNDABLE_FULL_ONLY), refundOf("tx-1")));
        // ACCEPTED alone is not enough: only REFUNDABLE_FULL_ONLY passes, so partial-and-full
        // refundability and an already REFUNDED charge both fail.
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_NOT_REFUNDABLE,
                validate(charge("10.00", TransactionStatus.ACCEPTED, RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL), refundOf("tx-1")));
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_NOT_REFUNDABLE,
                validate(charge("10.00", TransactionStatus.ACCEPTED, RefundDetailsStatus.REFUNDED), refundOf("tx-1")));
    }

    @Test
    public void explicitAmountAndCurrencyMustMatchTheCharge() {
        DefaultTransaction refundable = charge("10.00", TransactionStatus.ACCEPTED, RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
        // The same builder is reused, and each case sets the identifier and amount again before
        // build.
        TransactionParameters.Builder builder = new TransactionParameters.Builder();

        // scale does not matter
        assertTrue(validate(refundable, builder.refund("tx-1").amountAndCurrency(new BigDecimal("10.0"), Currency.EUR).build()).isSuccess());
        // 9.99 against a 10.00 charge differs in value, not just scale, so it fails where 10.0
        // passed.
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID,
                validate(refundable, builder.refund("tx-1").amountAndCurrency(new BigDecimal("9.99"), Currency.EUR).build()));
        // The amount matches, but GBP differs from the charge's EUR.
        assertSingleError(ValidationErrorCode.REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID,
                validate(refundable, builder.refund("tx-1").amountAndCurrency(new BigDecimal("10.00"), Currency.GBP).build()));
    }

    @Test
    public void aValidatorThatThrowsFailsTheChainWithCodeZero() {
        DefaultTransaction noRefundDetails = charge("10.00", TransactionStatus.ACCEPTED, RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
        // Status stays ACCEPTED, so the missing refund details are the only change from a passing
        // charge. validate must return a single UNKNOWN error rather than throw.
        noRefundDetails.setRefundDetails(null);

        ValidationResult result = validate(noRefundDetails, refundOf("tx-1"));

        assertSingleError(ValidationErrorCode.UNKNOWN, result);
    }
}
