/*
 * Takes a referenced transaction identifier, amount and currency at construction, with no setters;
 * build() turns them into TIP_ADJUST parameters with workflow POS and no transaction type.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class TipAdjustBuilder {

    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;

    private TipAdjustBuilder() { }

    TipAdjustBuilder(String transactionIdentifier, BigDecimal amount, Currency currency) {
        this.transactionIdentifier = transactionIdentifier;
        this.amount = amount;
        this.currency = currency;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

}
