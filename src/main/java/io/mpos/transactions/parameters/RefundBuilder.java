/*
 * Builds REFUND parameters that point at an earlier charge through its transaction identifier,
 * given at construction, with an optional amount and currency, subject, custom identifier and
 * workflow; build() passes the builder to DefaultTransactionParameters, which copies these and
 * sets the referenced identifier.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;

public class RefundBuilder {

    BigDecimal amount;
    Currency currency;
    TransactionType type;
    String subject;
    String customIdentifier;
    String transactionIdentifier;
    TransactionWorkflowType workflow;

    private RefundBuilder() {

    }

    /**
     * The type is always REFUND, since no setter changes it; the workflow starts as POS.
     */
    RefundBuilder(String transactionIdentifier) {
        this.type = TransactionType.REFUND;
        this.workflow = TransactionWorkflowType.POS;
        this.transactionIdentifier = transactionIdentifier;
    }

    /**
     * Leaving these unset yields a null amount and currency.
     */
    public RefundBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    public RefundBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    public RefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public RefundBuilder workflow(TransactionWorkflowType transactionWorkflowType) {
        this.workflow = transactionWorkflowType;
        return this;
    }
}
