/*
 * Serializable read-only contract for the settings of one transaction request, with a nested
 * Builder as the entry point: each Builder method returns a new kind-specific builder whose
 * build() yields a DefaultTransactionParameters. Since those builders' constructors are
 * package-private, code outside the package reaches them only through Builder.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

// KCOV_EXCL_START
public interface TransactionParameters extends Serializable {

    /**
     * Records which builder made the parameters; both refund builders give REFUND, while getType()
     * carries the separate TransactionType.
     */
    public enum Type {
        CHARGE, REFUND, CAPTURE, TIP_ADJUST;
    }

    static class Builder {

        public ChargeBuilder charge(BigDecimal amount, Currency currency) {
            return new ChargeBuilder(amount, currency);
        }

        /**
         * Refund tied to an earlier charge by identifier; the overload below builds a standalone
         * refund from an amount and currency instead.
         */
        public RefundBuilder refund(String chargeTransactionIdentifier) {
            return new RefundBuilder(chargeTransactionIdentifier);
        }

        public StandaloneRefundBuilder refund(BigDecimal amount, Currency currency) {
            return new StandaloneRefundBuilder(amount, currency);
        }

        public CaptureBuilder capture(String preAuthorizationTransactionIdentifier) {
            return new CaptureBuilder(preAuthorizationTransactionIdentifier);
        }

        /**
         * Unlike the other entry points, all three values are fixed here, and the returned builder
         * has no setters.
         */
        public TipAdjustBuilder adjustTip(String transactionIdentifier, BigDecimal amount, Currency currency) {
            return new TipAdjustBuilder(transactionIdentifier, amount, currency);
        }
    }

    BigDecimal getAmount();

    /**
     * @return The application fee associated with this transaction
     */
    BigDecimal getApplicationFee();

    /**
     * @return The currency of the transaction
     */
    Currency getCurrency();

    /**
     * @return An optional identifier provided by the applications
     */
    String getCustomIdentifier();

    BigDecimal getIncludedTipAmount();

    Map<String, String> getMetadata();

    Type getParametersType();

    String getReferencedTransactionIdentifier();

    String getStatementDescriptor();

    String getSubject();

    /**
     * @return The type of the transaction, possible values are
     * the enums of {@link TransactionType}
     */
    TransactionType getType();

    TransactionWorkflowType getWorkflow();

    boolean isAutoCapture();

    boolean isTipAdjustable();
}
// KCOV_EXCL_STOP
