/*
 * Rejects a refund whose requested amount and currency differ from those of the referenced
 * transaction. When the parameters omit either value, the check passes, so a refund without an
 * explicit amount is left to the other rules. On a mismatch it records error 1023 in the shared
 * context and returns false.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundAmountCurrencyValidator implements Validator {

    private final Transaction transaction;
    private final TransactionParameters parameters;

    public RefundAmountCurrencyValidator(Transaction transaction, TransactionParameters parameters) {
        this.transaction = transaction;
        this.parameters = parameters;
    }

    private boolean hasAmountAndCurrency() {
        return parameters.getAmount() != null && parameters.getCurrency() != null;
    }

    private boolean amountAndCurrencyMatch(Transaction transaction) {
        // Amounts are compared with compareTo rather than equals, and currencies by reference
        // identity with ==.
        return (parameters.getAmount().compareTo(transaction.getAmount()) == 0) &&
                (parameters.getCurrency() == transaction.getCurrency());
    }

    @Override
    public boolean validate(ValidatorContext context) {
        if (hasAmountAndCurrency() && !amountAndCurrencyMatch(this.transaction) ) {
            context.addError(ValidationError.create("Invalid amount/currency", ValidationErrorCode.REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID.getCode()));
            return false;
        }
        return true;
    }
}
