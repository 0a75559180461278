package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * The Class DefaultRefundTransaction.
 *
 */
public class DefaultRefundTransaction implements RefundTransaction {

    private String mIdentifier;
    /**
     * Zero means no creation time has been set yet.
     */
    private long mCreatedTimestamp;
    /**
     * Amount, currency and code stay null until set; only identifier, timestamp, type, status and
     * status details get initial values.
     */
    private BigDecimal mAmount;
    private Currency mCurrency;
    private TransactionType mType;
    private RefundTransactionCode mCode;
    private TransactionStatus mStatus;
    private TransactionStatusDetails mStatusDetails;

    /**
     * Instantiates a new default refund transaction.
     */
    public DefaultRefundTransaction() {
        mIdentifier = null;
        mCreatedTimestamp = 0;
        mType = TransactionType.UNKNOWN;
        // A new refund starts as INITIALIZED with type UNKNOWN, so it reads as not yet processed
        // until real values arrive.
        mStatus = TransactionStatus.INITIALIZED;
        // Status details start as a fresh empty object, so getStatusDetails is non-null until a
        // caller sets null.
        mStatusDetails = new DefaultTransactionStatusDetails();
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public RefundTransactionCode getCode() {
        return mCode;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    /**
     * Sets the amount.
     *
     * @param amount
     *            the new amount
     */
    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    /**
     * Sets the code.
     *
     * @param refundTransactionCode
     *            the new code
     */
    public void setCode(RefundTransactionCode refundTransactionCode) {
        mCode = refundTransactionCode;
    }

    /**
     * Sets the created timestamp.
     *
     * @param createdTimestamp
     *            the new created timestamp
     */
    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    /**
     * Sets the currency.
     *
     * @param currency
     *            the new currency
     */
    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    /**
     * Sets the identifier.
     *
     * @param identifier
     *            the new identifier
     */
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Sets the status.
     *
     * @param status
     *            the new status
     */
    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    /**
     * Sets the status details.
     *
     * @param statusDetails
     *            the new status details
     */
    public void setStatusDetails(TransactionStatusDetails statusDetails) {
        // Replaces the held details object rather than copying into it, so the caller's object is
        // shared afterwards.
        mStatusDetails = statusDetails;
    }

    /**
     * Sets the type.
     *
     * @param type
     *            the new type
     */
    public void setType(TransactionType type) {
        mType = type;
    }

    @Override
    public String toString() {
        // The identifier is quoted so that null and an empty string stay apart in logs, for
        // example mIdentifier='' against mIdentifier='null'.
        return "DefaultRefundTransaction{" + "mIdentifier='" + mIdentifier + '\'' + ", mCreatedTimestamp="
                + mCreatedTimestamp + ", mAmount=" + mAmount + ", mCurrency=" + mCurrency + ", mType=" + mType
                + ", mCode=" + mCode + ", status=" + mStatus + ", mStatusDetails=" + mStatusDetails + '}';
    }
}
