/*
 * Decides whether the referenced transaction may be refunded at all, checking in turn that it
 * exists, that its status is ACCEPTED, and that its refund details allow a refund. The first
 * failing check chooses the message and error code, which are added to the context once at the
 * end.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class RefundStatusValidator implements Validator {

    private final Transaction transaction;

    public RefundStatusValidator(Transaction transaction) {
        this.transaction = transaction;
    }

    private boolean isRefundable() {
        RefundDetailsStatus status = transaction.getRefundDetails().getStatus();
        // Only REFUNDABLE_FULL_ONLY passes; every other status, including
        // REFUNDABLE_PARTIAL_AND_FULL, and any unlisted value reaching default yields false.
        switch (status) {
            case REFUNDABLE_FULL_ONLY:
                return true;
            case REFUNDABLE_PARTIAL_AND_FULL:
            case REFUNDED:
            case NON_REFUNDABLE:
            case UNKNOWN:
            default:
                return false;
        }
    }

    @Override
    public boolean validate(ValidatorContext context) {
        String errorMessage;
        ValidationErrorCode errorCode;
        // Checked first so the later status and refund-details calls never run on a null
        // transaction; a missing transaction maps to code 1022.
        if (transaction == null) {
            errorMessage = "Cannot refund declined/failed transactions";
            errorCode = ValidationErrorCode.REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND;
        } else if (transaction.getStatus() != TransactionStatus.ACCEPTED) {
            errorMessage = "Cannot refund declined/failed transactions";
            errorCode = ValidationErrorCode.REFUND_TRANSACTION_STATUS_INVALID;
        } else if (!isRefundable()) {
            errorMessage = "Transaction not refundable/already refunded";
            errorCode = ValidationErrorCode.REFUND_TRANSACTION_NOT_REFUNDABLE;
        } else {
            return true;
        }
        context.addError(ValidationError.create(errorMessage, errorCode.getCode()));
        return false;
    }

}
