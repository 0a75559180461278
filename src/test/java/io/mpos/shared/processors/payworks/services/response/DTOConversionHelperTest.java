/*
 * Parses a fixed backend JSON reply into the response DTO with BackendObjectMapper, converts its
 * data part with one DTOConversionHelper, and checks each mapped field of the resulting
 * transaction, its payment details and its refund details. A small builder wraps an error code in
 * a BackendErrorDTO so the error tests go through the same helper call as production code. The
 * last test sends every value of four enums through the helper's to-string and from-string pair
 * and then probes the wire names that differ from the enum names and the fallbacks for unknown
 * input. All checks run against one stateless-looking helper, so no call order is needed.
 */
package io.mpos.shared.processors.payworks.services.response;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendErrorDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Backend DTOs to SDK objects: a transaction response, the wire names of the enums, error codes.
 */
public class DTOConversionHelperTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own helper and
     * nothing carries over between tests.
     */
    private final DTOConversionHelper helper = new DTOConversionHelper();

    /**
     * The payload is built to hit edge cases at once: an extra field the DTO has no property for,
     * a status-details code whose wire name differs from its enum name, a process list with a
     * value the asserted set leaves out, and two refunds listed later-first so the test can check
     * they come back sorted by their numeric created value.
     */
    private static final String RESPONSE = "{\"status\":\"ok\",\"data\":{\"identifier\":\"session-9\",\"transaction\":{"
            + "\"identifier\":\"tx-9\",\"type\":\"CHARGE\",\"status\":\"APPROVED\",\"amount\":12.34,\"currency\":\"EUR\","
            + "\"created\":\"2024-03-05T09:15:30.000+00:00\",\"captured\":true,\"newBackendField\":\"x\","
            + "\"statusDetails\":{\"code\":\"INITIALIZED_TRANSACTION_REPLACED\",\"description\":\"d\"},"
            + "\"details\":{\"includedTipAmount\":1.5,\"tipAdjustStatus\":\"ADJUSTABLE\"},"
            + "\"paymentDetails\":{\"scheme\":\"MAESTRO\",\"source\":\"ICC\",\"maskedAccount\":\"6759001234567890\","
            + "\"customerVerification\":{\"type\":\"PIN\"}},"
            + "\"refundDetails\":{\"status\":\"REFUNDABLE_PARTIAL_AND_FULL\",\"process\":[\"SAME_CARD\",\"TELEPORT\"],\"refundTransactions\":["
            + "{\"identifier\":\"rf-late\",\"type\":\"REFUND\",\"amount\":2,\"currency\":\"EUR\",\"status\":\"APPROVED\",\"created\":1709630200000},"
            + "{\"identifier\":\"rf-early\",\"type\":\"REFUND\",\"amount\":1,\"currency\":\"EUR\",\"status\":\"APPROVED\",\"created\":1709630100000}]}"
            + "}}}";

    /**
     * The two descriptions differ on purpose, so a test can tell which of them the helper copies
     * into the error's developer info for a given code.
     */
    private MposError error(String code) {
        BackendErrorDTO dto = new BackendErrorDTO();
        BackendErrorDTO.Error error = new BackendErrorDTO.Error();
        error.setErrorCode(code);
        error.setErrorDescription("shown to the user");
        error.setErrorDeveloperDescription("for the developer");
        dto.setError(error);
        return helper.createMposError(dto);
    }

    @Test
    public void backendResponseBecomesTransaction() throws Exception {
        // Parsing must not fail on newBackendField, so the mapper has to tolerate unknown
        // properties; the transaction itself sits under data.transaction while the session
        // identifier sits one level up under data.
        BackendTransactionServicesResponseDTO response = new BackendObjectMapper().readValue(RESPONSE, BackendTransactionServicesResponseDTO.class);

        // The helper receives the whole data DTO, not just the transaction, which is how the
        // session identifier from data.identifier reaches the transaction.
        DefaultTransaction transaction = (DefaultTransaction) helper.createTransactionFromBackendTransactionResponseDataDTO(response.getData());

        assertEquals("session-9", transaction.getSessionIdentifier());
        assertEquals("tx-9", transaction.getIdentifier());
        // compareTo ignores scale, so the check holds whether the amount arrives as 12.34 or as
        // 12.340; equals would fail on a scale mismatch.
        assertEquals(0, new BigDecimal("12.34").compareTo(transaction.getAmount()));
        assertEquals(Currency.EUR, transaction.getCurrency());
        assertEquals(TransactionType.CHARGE, transaction.getType());
        assertEquals(TransactionType.UNKNOWN, transaction.getInternalTypeOverride());
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        // The created value is an ISO text with an offset in the transaction but a plain number in
        // the refunds; both must end up as epoch milliseconds.
        assertEquals(1709630130000L, transaction.getCreatedTimestamp());
        assertEquals(TransactionExecuteRoute.INTERNAL, transaction.getExecuteRoute());
        // The wire code INITIALIZED_TRANSACTION_REPLACED maps to the differently named
        // INITIALIZED_WITH_REPLACEMENT, so a plain valueOf on the wire text would not work here.
        assertEquals(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, transaction.getStatusDetails().getCode());
        // The payload's details block has no metadata, and the helper yields an empty collection
        // rather than null.
        assertTrue(transaction.getDetails().getMetadata().isEmpty());

        DefaultPaymentDetails details = (DefaultPaymentDetails) transaction.getPaymentDetails();
        assertEquals(PaymentDetailsScheme.MAESTRO, details.getScheme());
        assertEquals(PaymentDetailsSource.ICC, details.getSource());
        // the coarse "PIN" of the backend becomes an offline plaintext PIN
        assertEquals(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT, details.getCustomerVerificationDetailed());
        // Masking keeps the first six and the last four digits and replaces the middle six with X:
        // 6759001234567890 becomes 675900XXXXXX7890.
        assertEquals("675900XXXXXX7890", new PaymentDetailsIccWrapper(details).getIccInformation().getMaskedAccountNumber());

        assertEquals(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL, transaction.getRefundDetails().getStatus());
        // The wire list names SAME_CARD and TELEPORT, yet the asserted set holds only SAME_CARD.
        assertEquals(EnumSet.of(RefundDetailsProcess.SAME_CARD), transaction.getRefundDetails().getProcess());
        // The payload lists rf-late (created 1709630200000) before rf-early (1709630100000); the
        // helper orders refunds by ascending created value, so rf-early comes first.
        assertEquals("rf-early", transaction.getRefundDetails().getRefundTransactions().get(0).getIdentifier());
        assertEquals("rf-late", transaction.getRefundDetails().getRefundTransactions().get(1).getIdentifier());
    }

    @Test
    public void backendErrorCodesMapToErrorTypes() {
        // For 5001 the developer info is the DTO's developer description.
        MposError authentication = error("5001");
        assertEquals(ErrorType.SERVER_AUTHENTICATION_FAILED, authentication.getErrorType());
        assertEquals("for the developer", authentication.getDeveloperInfo());

        // For 5527 the developer info is the user-facing description instead, so the source of
        // developer info depends on the code.
        MposError declined = error("5527");
        assertEquals(ErrorType.TRANSACTION_DECLINED, declined.getErrorType());
        assertEquals("shown to the user", declined.getDeveloperInfo());

        assertEquals(ErrorType.ACCESSORY_NOT_WHITELISTED, error("5148").getErrorType());
        assertEquals(ErrorType.SERVER_UNKNOWN_USERNAME, error("5122").getErrorType());
        assertEquals(ErrorType.TRANSACTION_ERROR, error("5534").getErrorType());
        assertEquals(ErrorType.SDK_FEATURE_NOT_ENABLED, error("5154").getErrorType());
        assertEquals(ErrorType.ACCESSORY_DEACTIVATED, error("5541").getErrorType());
        // 5526 and the unlisted 9999 both land on SERVER_ERROR, which is the fallback for any code
        // without its own mapping.
        assertEquals(ErrorType.SERVER_ERROR, error("5526").getErrorType());
        assertEquals(ErrorType.SERVER_ERROR, error("9999").getErrorType());
    }

    @Test
    public void wireNamesRoundTripAndUnknownOnesFallBack() {
        // Each loop proves that for every enum value the outgoing wire string parses back to the
        // same value, so adding an enum value without both mappings fails here.
        for (TransactionStatusDetailsCodes code : TransactionStatusDetailsCodes.values()) {
            assertEquals(code, helper.createTransactionStatusDetailsCodesFromString(helper.createTransactionStatusDetailsCodeString(code)));
        }
        for (PaymentDetailsSource source : PaymentDetailsSource.values()) {
            assertEquals(source, helper.createPaymentDetailsSourceFromString(helper.createPaymentDetailsSourceString(source)));
        }
        for (PaymentDetailsCustomerVerificationDetailed cvm : PaymentDetailsCustomerVerificationDetailed.values()) {
            assertEquals(cvm, helper.createCustomerVerificationDetailedFromDTOString(helper.createPaymentDetailsCustomerVerificationDetailedString(cvm)));
        }
        for (PaymentDetailsScheme scheme : PaymentDetailsScheme.values()) {
            assertEquals(scheme, helper.createPaymentDetailsSchemeFromString(helper.createPaymentDetailsSchemeString(scheme)));
        }
        // The wire name differs from the enum name, which the round trip above alone would not
        // reveal.
        assertEquals("MAGSTRIPE_AS_FALLBACK", helper.createPaymentDetailsSourceString(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK));
        // The parser also accepts coarse backend names such as PIN_AND_SIGNATURE and
        // SHOPPER_DEVICE and turns them into detailed values.
        assertEquals(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE, helper.createCustomerVerificationDetailedFromDTOString("PIN_AND_SIGNATURE"));
        assertEquals(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE, helper.createCustomerVerificationDetailedFromDTOString("SHOPPER_DEVICE"));
        // An unknown verification name falls back to UNKNOWN, while an unknown scheme name below
        // yields null, so callers of the scheme parser must handle null.
        assertEquals(PaymentDetailsCustomerVerificationDetailed.UNKNOWN, helper.createCustomerVerificationDetailedFromDTOString("RETINA_SCAN"));
        assertNull(helper.createPaymentDetailsSchemeFromString("SPACE_CARD"));
        // Currency lookup is case-sensitive: lowercase eur is not matched and gives UNKNOWN
        // instead of EUR.
        assertEquals(Currency.UNKNOWN, helper.createCurrencyFromString("eur"));
    }
}
