package io.mpos.validation.transaction.error;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Validation codes: stable numbers, and the decline/error split that decides how a failed offline
 * check ends the transaction.
 */
public class ValidationErrorCodeTest {

    @Test
    public void everyCodeIsFoundByItsNumberAndUnknownNumbersFallBack() {
        for (ValidationErrorCode code : ValidationErrorCode.values()) {
            assertEquals(code, ValidationErrorCode.fromCode(code.getCode()));
        }
        assertEquals(ValidationErrorCode.UNKNOWN, ValidationErrorCode.fromCode(999));
        assertEquals(ValidationErrorCode.EXPIRY_INVALID, ValidationErrorCode.fromCode(1019));
    }

    @Test
    public void cardChecksDeclineOnBadDataAndErrOnMissingData() {
        for (ValidationErrorCode code : ValidationErrorCode.values()) {
            String name = code.name();
            if (name.startsWith("REFUND_")) {
                assertNull(name, code.getDetailsCode());
                continue;
            }
            if (code == ValidationErrorCode.UNKNOWN) {
                continue;
            }
            MposError error = code.toMposError("why");
            if (name.endsWith("_NOT_PRESENT")) {
                assertEquals(name, ErrorType.TRANSACTION_ERROR, error.getErrorType());
                assertEquals(name, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS, code.getDetailsCode());
            } else {
                assertEquals(name, ErrorType.TRANSACTION_DECLINED, error.getErrorType());
            }
            assertEquals("why", error.getDeveloperInfo());
        }
        assertEquals(TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED, ValidationErrorCode.EXPIRY_INVALID.getDetailsCode());
        assertEquals(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, ValidationErrorCode.REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND.toMposError("x").getErrorType());
        assertEquals(ErrorType.PARAMETER_INVALID, ValidationErrorCode.REFUND_PARAMETERS_INVALID.toMposError("x").getErrorType());
    }
}
