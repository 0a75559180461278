package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Read side of transaction details; DefaultTransactionDetails implements it and adds setters and
 * merging.
 */
public interface TransactionDetails {
    public BigDecimal getApplicationFee();
    public BigDecimal getIncludedTipAmount();
    public Map<String, String> getMetadata();
    public TipAdjustStatus getTipAdjustStatus();
}
