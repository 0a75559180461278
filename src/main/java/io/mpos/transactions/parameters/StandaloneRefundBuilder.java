/*
 * Builds REFUND parameters that reference no earlier transaction, starting from an amount and
 * currency, with optional subject, custom identifier, statement descriptor, application fee and
 * metadata. In the built object the workflow is fixed to POS, and auto-capture and tip adjustment
 * stay false.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

public class StandaloneRefundBuilder {

    BigDecimal amount;
    Currency currency;
    TransactionType type;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    Map<String, String> metadata;

    private StandaloneRefundBuilder() { }

    /**
     * The type is set once to REFUND here and has no setter.
     */
    StandaloneRefundBuilder(BigDecimal amount, Currency currency) {
        this.type = TransactionType.REFUND;
        this.amount = amount;
        this.currency = currency;
    }

    public StandaloneRefundBuilder applicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    public StandaloneRefundBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * The same map object is passed on to the built parameters without copying.
     */
    public StandaloneRefundBuilder metadata(Map<String, String> metadata) {
        this.metadata = metadata;
        return this;
    }

    public StandaloneRefundBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public StandaloneRefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

}
