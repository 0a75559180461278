/*
 * Collects charge settings through chained setters that each return this builder, starting from an
 * amount and currency given at construction; build() copies every field into CHARGE-type
 * DefaultTransactionParameters. Setters accept any value without checks, and a later call replaces
 * an earlier one.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.Map;

public class ChargeBuilder {

    BigDecimal amount;
    Currency currency;
    /**
     * Defaults used when no setter is called: the type is always CHARGE since it has no setter,
     * auto-capture is on, the workflow is POS and tip adjustment is off.
     */
    TransactionType type = TransactionType.CHARGE;
    boolean autoCapture = true;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    BigDecimal includedTipAmount;
    Map<String, String> metadata;
    TransactionWorkflowType workflow = TransactionWorkflowType.POS;
    boolean tipAdjustable = false;

    private ChargeBuilder() { }

    ChargeBuilder(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public ChargeBuilder applicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
        return this;
    }

    public ChargeBuilder autoCapture(boolean value) {
        this.autoCapture = value;
        return this;
    }

    /**
     * Each call makes a new parameters object from the current fields, so one builder can produce
     * several results.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    public ChargeBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    public ChargeBuilder includedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
        return this;
    }

    /**
     * Stores the given map itself, not a copy, and the built parameters keep that same map.
     */
    public ChargeBuilder metadata(Map<String, String> metadata) {
        this.metadata = metadata;
        return this;
    }

    public ChargeBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public ChargeBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public ChargeBuilder tipAdjustable(boolean value) {
        this.tipAdjustable = value;
        return this;
    }

    public ChargeBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

}
