/*
 * Holds a referenced transaction identifier fixed at construction plus an optional amount and
 * currency; build() turns them into CAPTURE parameters with auto-capture true and workflow POS.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class CaptureBuilder {

    BigDecimal amount;
    Currency currency;
    String transactionIdentifier;

    private CaptureBuilder() { }

    CaptureBuilder(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    /**
     * If this is never called, amount and currency stay null in the built parameters.
     */
    public CaptureBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

}
