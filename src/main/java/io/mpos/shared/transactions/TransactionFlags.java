/*
 * Mutable pair of per-transaction markers: whether approval came offline or online, and whether
 * the transaction is the original or a replacement. A fresh instance reports UNKNOWN approval and
 * ORIGINAL generation until the setters change them.
 */
package io.mpos.shared.transactions;

public class TransactionFlags {

    private ApprovalType mApprovalType = ApprovalType.UNKNOWN;
    private TransactionGeneration mTransactionGeneration = TransactionGeneration.ORIGINAL;


    public ApprovalType getApprovalType() {
        return mApprovalType;
    }

    public TransactionGeneration getTransactionGeneration() {
        return mTransactionGeneration;
    }

    public void setApprovalType(ApprovalType approvalType) {
        mApprovalType = approvalType;
    }

    public void setTransactionGeneration(TransactionGeneration transactionGeneration) {
        mTransactionGeneration = transactionGeneration;
    }

    public enum TransactionGeneration {
        ORIGINAL, REPLACEMENT
    }

    public enum ApprovalType {
        UNKNOWN, OFFLINE, ONLINE
    }
}
