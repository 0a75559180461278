/*
 * Lists validation failures, each with a numeric code, the error type reported to the caller and,
 * for card-data failures, a transaction status detail code. Validators store only the int code in
 * their ValidationError, and fromCode turns such an int back into a constant.
 */
package io.mpos.validation.transaction.error;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public enum ValidationErrorCode {

    /**
     * Code 0 is also the fallback that fromCode returns for any number it does not know.
     */
    UNKNOWN(0, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED),

    /**
     * Across 1000 to 1020, mismatch and invalid entries are TRANSACTION_DECLINED, while
     * NOT_PRESENT and INFORMATION entries are TRANSACTION_ERROR with the invalid-payment-details
     * status.
     */
    AMOUNT_MISMATCH(1000, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    AMOUNT_NOT_PRESENT(1001, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    CURRENCY_MISMATCH(1002, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    CURRENCY_NOT_PRESENT(1003, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    SCHEME_DEBIT_WITHOUT_OFFLINE_PIN(1004, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME),
    SCHEME_INVALID(1005, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME),
    SCHEME_NOT_PRESENT(1006, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    TVR_INVALID(1007, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    TVR_NOT_PRESENT(1008, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    CVM_INVALID(1009, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    CVM_NOT_PRESENT(1010, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    INFORMATION_SRED_DATA_NOT_PRESENT(1011, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    INFORMATION_TRACK2_DATA_NOT_PRESENT(1012, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    INFORMATION_NOT_PRESENT(1013, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    SOURCE_INDICATES_FALLBACK(1014, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    SOURCE_INVALID(1015, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    SOURCE_NOT_PRESENT(1016, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    SERVICE_CODE_INVALID(1017, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_PROCESSOR),
    SERVICE_CODE_NOT_PRESENT(1018, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    EXPIRY_INVALID(1019, ErrorType.TRANSACTION_DECLINED, TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED),
    EXPIRY_NOT_PRESENT(1020, ErrorType.TRANSACTION_ERROR, TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Refund entries carry no status detail code, so getDetailsCode returns null for them.
     */
    REFUND_PARAMETERS_INVALID(1021, ErrorType.PARAMETER_INVALID, null),
    REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND(1022, ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, null),
    REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID(1023, ErrorType.TRANSACTION_ERROR, null),
    REFUND_TRANSACTION_STATUS_INVALID(1024, ErrorType.TRANSACTION_ERROR, null),
    REFUND_TRANSACTION_NOT_REFUNDABLE(1025, ErrorType.TRANSACTION_ERROR, null);

    private int code;
    private ErrorType errorType;
    private TransactionStatusDetailsCodes detailsCode;

    ValidationErrorCode(int code, ErrorType errorType, TransactionStatusDetailsCodes detailsCode) {
        this.code = code;
        this.errorType = errorType;
        this.detailsCode = detailsCode;
    }

    /**
     * A linear scan over all constants; codes are unique, so the first match is the only one, and
     * an unmatched value such as 999 returns UNKNOWN, the same as fromCode(0).
     */
    public static ValidationErrorCode fromCode(int code) {
        ValidationErrorCode[] values = values();
        for (ValidationErrorCode value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        // Returning UNKNOWN instead of null means callers always get a constant, but they cannot
        // tell an unknown number from a real code 0.
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the error type and the given message go into the error; the numeric code and the detail
     * code are not included.
     */
    public MposError toMposError(String message) {
        return new DefaultMposError(this.errorType, message);
    }

    public TransactionStatusDetailsCodes getDetailsCode() {
        return detailsCode;
    }

}
