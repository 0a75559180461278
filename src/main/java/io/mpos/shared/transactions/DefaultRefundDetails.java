package io.mpos.shared.transactions;

import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;

import java.util.EnumSet;
import java.util.List;

/**
 * The Class DefaultRefundDetails.
 *
 */
public class DefaultRefundDetails implements RefundDetails {

    /**
     * Starts as UNKNOWN, is replaced wholesale by a merge and is never null unless a caller sets
     * null.
     */
    private RefundDetailsStatus mRefundDetailsStatus;
    private EnumSet<RefundDetailsProcess> mRefundDetailsProcesses;
    /**
     * Stays null until set or merged; the constructor creates no empty list, so callers must allow
     * null.
     */
    private List<RefundTransaction> mRefundTransactions;

    /**
     * Instantiates a new default refund details.
     */
    public DefaultRefundDetails() {
        mRefundDetailsStatus = RefundDetailsStatus.UNKNOWN;
        // An empty set, not null, so callers can test membership before any process is set or
        // merged.
        mRefundDetailsProcesses = EnumSet.noneOf(RefundDetailsProcess.class);
    }

    @Override
    public EnumSet<RefundDetailsProcess> getProcess() {
        // Returns the held set itself, so changes made by the caller change this object's state.
        return mRefundDetailsProcesses;
    }

    @Override
    public List<RefundTransaction> getRefundTransactions() {
        return mRefundTransactions;
    }

    @Override
    public RefundDetailsStatus getStatus() {
        return mRefundDetailsStatus;
    }

    /**
     * Merges the specified refund details.
     *
     * @param refundDetails
     *            the refund details
     */
    public void mergeWithRefundDetails(RefundDetails refundDetails) {
        if (refundDetails == null) {
            return;
        }
        // Every field is overwritten, including with null values from the source; a null argument
        // leaves all three unchanged.
        mRefundDetailsStatus = refundDetails.getStatus();
        // The same set and list are shared with the source afterwards, so later changes on either
        // side show on both.
        mRefundDetailsProcesses = refundDetails.getProcess();
        mRefundTransactions = refundDetails.getRefundTransactions();
    }

    /**
     * Sets the refund details processes.
     *
     * @param refundDetailsProcesses
     *            the new refund details processes
     */
    public void setRefundDetailsProcesses(EnumSet<RefundDetailsProcess> refundDetailsProcesses) {
        mRefundDetailsProcesses = refundDetailsProcesses;
    }

    /**
     * Sets the refund details status.
     *
     * @param refundDetailsStatus
     *            the new refund details status
     */
    public void setRefundDetailsStatus(RefundDetailsStatus refundDetailsStatus) {
        mRefundDetailsStatus = refundDetailsStatus;
    }

    /**
     * Sets the refund transactions.
     *
     * @param refundTransactions
     *            the new refund transactions
     */
    public void setRefundTransactions(List<RefundTransaction> refundTransactions) {
        mRefundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "DefaultRefundDetails{" + "mRefundDetailsStatus=" + mRefundDetailsStatus + ", mRefundDetailsProcesses="
                + mRefundDetailsProcesses + ", mRefundTransactions=" + mRefundTransactions + '}';
    }
}
