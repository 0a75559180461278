/*
 * Checks the chip validators one at a time through ValidationExecutor: TVR flags accepted or
 * rejected by provider mode, the mapping of TVR bytes to flags, the pairing of scheme and customer
 * verification, offline-capable verification methods, and the presence of chip data, amount and
 * currency tags. A few helpers wrap raw TVR bytes into a tag array, run a single validator and
 * insist on exactly one error with a given code.
 */
package io.mpos.validation.rules;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.Validator;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Currency;
import io.mpos.validation.transaction.error.TerminalVerificationFlag;
import io.mpos.validation.transaction.error.ValidationErrorCode;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The offline chip rules: TVR failure flags by provider mode, scheme and CVM, ICC data presence.
 */
public class IccValidationTest {

    /**
     * Wraps five TVR bytes given as hex in the single-item tag array the validators expect.
     */
    private static TlvObject[] tvr(String hex) {
        return new TlvObject[]{TagTerminalVerificationResults.create(ByteHelper.fromHexString(hex))};
    }

    private static ValidationResult run(Validator validator) {
        return ValidationExecutor.create().with(validator).validate();
    }

    /**
     * A rejection must carry exactly one error, and its code must be the expected one.
     */
    private static void assertRejected(ValidationErrorCode expected, Validator validator) {
        ValidationResult result = run(validator);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getErrors().size());
        assertEquals(expected.getCode(), result.getErrors().get(0).getErrorCode());
    }

    @Test
    public void missingOfflineDataAuthenticationFailsOnlyInLiveModes() {
        // The top bit of the first byte is OFFLINE_DATA_AUTH_NOT_PERFORMED, as the flag mapping
        // test below shows.
        TlvObject[] notPerformed = tvr("8000000000");
        // TEST and JUNGLE let this flag pass; LIVE and LIVE_FIXED reject it with TVR_INVALID.
        assertTrue(run(new TvrValidator(notPerformed, ProviderMode.TEST)).isSuccess());
        assertTrue(run(new TvrValidator(notPerformed, ProviderMode.JUNGLE)).isSuccess());
        assertRejected(ValidationErrorCode.TVR_INVALID, new TvrValidator(notPerformed, ProviderMode.LIVE));
        assertRejected(ValidationErrorCode.TVR_INVALID, new TvrValidator(notPerformed, ProviderMode.LIVE_FIXED));
    }

    @Test
    public void failureFlagsRejectAndOtherFlagsAreIgnored() {
        // 0x40 in the first byte is SDA_FAILED, which rejects even in TEST mode.
        assertRejected(ValidationErrorCode.TVR_INVALID, new TvrValidator(tvr("4000000000"), ProviderMode.TEST));
        // 0x40 in the second byte is EXPIRED_APPLICATION.
        assertRejected(ValidationErrorCode.TVR_INVALID, new TvrValidator(tvr("0040000000"), ProviderMode.TEST));
        assertRejected(ValidationErrorCode.TVR_INVALID, new TvrValidator(tvr("0000200000"), ProviderMode.TEST));
        // floor limit exceeded, new card, online PIN entered: no failure
        assertTrue(run(new TvrValidator(tvr("0008048000"), ProviderMode.LIVE)).isSuccess());
        // An empty array and null both mean no TVR and give TVR_NOT_PRESENT rather than
        // TVR_INVALID.
        assertRejected(ValidationErrorCode.TVR_NOT_PRESENT, new TvrValidator(new TlvObject[0], ProviderMode.TEST));
        assertRejected(ValidationErrorCode.TVR_NOT_PRESENT, new TvrValidator(null, ProviderMode.TEST));
    }

    @Test
    public void tvrBitsMapToFlagsByByteAndMask() {
        // Flags are read by byte position and mask, so 0xC0 in the first byte sets both 0x80 and
        // 0x40 flags.
        assertEquals(EnumSet.of(TerminalVerificationFlag.OFFLINE_DATA_AUTH_NOT_PERFORMED, TerminalVerificationFlag.SDA_FAILED),
                TerminalVerificationFlag.fromTvrBytes(ByteHelper.fromHexString("C000000000")));
        // The lowest bit of the fifth byte maps to RFU_4_BYTE_5.
        assertEquals(EnumSet.of(TerminalVerificationFlag.EXPIRED_APPLICATION, TerminalVerificationFlag.RFU_4_BYTE_5),
                TerminalVerificationFlag.fromTvrBytes(ByteHelper.fromHexString("0040000001")));
        // A four-byte array gives null rather than an empty set, so callers must check for null.
        assertNull(TerminalVerificationFlag.fromTvrBytes(new byte[4]));
    }

    @Test
    public void debitSchemesRequireOfflinePin() {
        // Signature alone is not enough for a debit scheme.
        assertRejected(ValidationErrorCode.SCHEME_DEBIT_WITHOUT_OFFLINE_PIN,
                new SchemeCvmValidator(PaymentDetailsScheme.MAESTRO, PaymentDetailsCustomerVerificationDetailed.SIGNATURE));
        // Online PIN does not count as offline PIN either.
        assertRejected(ValidationErrorCode.SCHEME_DEBIT_WITHOUT_OFFLINE_PIN,
                new SchemeCvmValidator(PaymentDetailsScheme.VISA_ELECTRON, PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE));
        // Offline PIN combined with signature satisfies the debit rule.
        assertTrue(run(new SchemeCvmValidator(PaymentDetailsScheme.MAESTRO, PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE)).isSuccess());
        // The offline PIN rule applies only to debit schemes; VISA with signature passes.
        assertTrue(run(new SchemeCvmValidator(PaymentDetailsScheme.VISA, PaymentDetailsCustomerVerificationDetailed.SIGNATURE)).isSuccess());
        assertRejected(ValidationErrorCode.SCHEME_INVALID, new SchemeCvmValidator(PaymentDetailsScheme.UNKNOWN, PaymentDetailsCustomerVerificationDetailed.SIGNATURE));
        assertRejected(ValidationErrorCode.SCHEME_NOT_PRESENT, new SchemeCvmValidator(PaymentDetailsScheme.VISA, null));
    }

    @Test
    public void offlineChipCvmMustNotNeedTheHost() {
        // Online PIN needs the host, so it is refused for an offline chip payment, and so is
        // UNKNOWN.
        assertRejected(ValidationErrorCode.CVM_INVALID, new OfflineCvmValidator(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE));
        assertRejected(ValidationErrorCode.CVM_INVALID, new OfflineCvmValidator(PaymentDetailsCustomerVerificationDetailed.UNKNOWN));
        assertRejected(ValidationErrorCode.CVM_NOT_PRESENT, new OfflineCvmValidator(null));
        // NONE is accepted because it needs no host.
        assertTrue(run(new OfflineCvmValidator(PaymentDetailsCustomerVerificationDetailed.NONE)).isSuccess());
    }

    @Test
    public void chipDataMustBePresent() {
        assertRejected(ValidationErrorCode.INFORMATION_NOT_PRESENT, new IccInformationValidator(null));
        // All chip fields are set except the last constructor argument, which alone leads to
        // INFORMATION_SRED_DATA_NOT_PRESENT.
        assertRejected(ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT,
                new IccInformationValidator(new IccInformation("411111XXXXXX1111", "01", "2512", "AABB", null)));
        assertTrue(run(new IccInformationValidator(new IccInformation("411111XXXXXX1111", "01", "2512", "AABB", "FFFF"))).isSuccess());
        // The tag array holds only a TVR, so there is no amount tag to compare and the validator
        // reports AMOUNT_NOT_PRESENT.
        assertRejected(ValidationErrorCode.AMOUNT_NOT_PRESENT, new AmountValidator(BigDecimal.ONE, Currency.EUR, tvr("0000000000")));
        // Likewise there is no currency code tag in the array.
        assertRejected(ValidationErrorCode.CURRENCY_NOT_PRESENT, new CurrencyCodeValidator(Currency.EUR, tvr("0000000000")));
    }
}
