/*
 * Checks the shape of the refund parameters alone, without looking at any stored transaction. The
 * type must be REFUND, a referenced transaction identifier must be set, and amount and currency
 * must be given together or not at all.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundParametersValidator implements Validator {

    private final TransactionParameters parameters;

    public RefundParametersValidator(TransactionParameters parameters) {
        this.parameters = parameters;
    }

    private boolean hasAmountWithoutCurrency() {
        return parameters.getAmount() != null && parameters.getCurrency() == null;
    }

    private boolean hasCurrencyWithoutAmount() {
        return parameters.getCurrency() != null && parameters.getAmount() == null;
    }


    @Override
    public boolean validate(ValidatorContext context) {
        // A single negated conjunction, so any failing condition produces the same error 1021; for
        // example, amount 10 with a null currency makes hasAmountWithoutCurrency true and the
        // whole condition false.
        if(
            !(parameters.getType() == TransactionType.REFUND &&
            parameters.getReferencedTransactionIdentifier() != null &&
            !hasAmountWithoutCurrency() &&
            !hasCurrencyWithoutAmount())
        ) {
            context.addError(ValidationError.create("Invalid transaction parameters", ValidationErrorCode.REFUND_PARAMETERS_INVALID.getCode()));
            return false;
        }
        return true;

    }
}
