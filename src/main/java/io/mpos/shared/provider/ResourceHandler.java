/*
 * Tracks which accessories are connected, which transactions are ongoing, which transaction is
 * bound to which accessory and which operations run on each accessory, plus a metrics-submission
 * flag. canTransaction reports whether a new transaction may start on an accessory. The attach
 * methods record it and reject an accessory or transaction that is already bound, and the detach
 * methods undo them.
 */
package io.mpos.shared.provider;

import io.mpos.internal.collections.BidiMap;
import io.mpos.workflow.AccessoryOperation;
import io.mpos.accessories.Accessory;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceHandler {

    private final static String TAG = "ResourceHandler";

    private Set<Accessory> mConnectedAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
    private Set<Transaction> mOngoingTransactions = Collections.synchronizedSet(new HashSet<Transaction>());
    private Map<Accessory, ArrayList<AccessoryOperation>> mAccessoryToWorkflow = Collections.synchronizedMap(new HashMap<Accessory, ArrayList<AccessoryOperation>>());
    /**
     * Pairs a transaction with its accessory so a lookup can go either way. Transactions attached
     * without an accessory appear only in mOngoingTransactions, never here.
     */
    private BidiMap<Transaction, Accessory> mTransactionAccessoryBidiMap = new BidiMap<>();
    private boolean mMetricsSubmissionOngoing;

    /**
     * Makes sure an operation list exists for the accessory, so attachWorkflow and detachWorkflow
     * can use it without a null check. The operation argument is not read.
     */
    private void internalInitForWorkflowAndAccessory(AccessoryOperation accessoryOperation, Accessory accessory) {
        if (mAccessoryToWorkflow.get(accessory) == null) {
            mAccessoryToWorkflow.put(accessory, new ArrayList<AccessoryOperation>());
        }
    }

    public void addConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.add(accessory);
    }

    /**
     * The duplicate check looks only at accessory bindings, so it rejects a transaction already
     * attached with an accessory. Adding a transaction that is already ongoing leaves the set
     * unchanged.
     */
    public void attachTransaction(Transaction transaction) {
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mOngoingTransactions.add(transaction);
    }

    /**
     * The accessory check runs first, so when both the accessory and the transaction are already
     * bound, the accessory message is the one thrown.
     */
    public void attachTransaction(Transaction transaction, Accessory accessory) {
        if (isAccessoryUsedForTransaction(accessory)) {
            throw new IllegalArgumentException("This accessory is already attached: " + accessory);
        }
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mTransactionAccessoryBidiMap.put(transaction, accessory);
        mOngoingTransactions.add(transaction);
    }

    public void attachWorkflow(AccessoryOperation accessoryOperation, Accessory accessory) {
        internalInitForWorkflowAndAccessory(accessoryOperation, accessory);
        ArrayList<AccessoryOperation> list = mAccessoryToWorkflow.get(accessory);
        list.add(accessoryOperation);
    }

    /**
     * Checks run in a fixed order, and only the first failing reason is logged. Any ongoing
     * transaction blocks a new one, then the accessory must be registered as connected, then it
     * must not be bound to a transaction. The transaction argument is not consulted.
     */
    public boolean canTransaction(Transaction transaction, Accessory accessory) {
        String reason;
        if (isAnyTransactionOngoing()) {
            reason = "transaction is already ongoing";
        } else if (!isConnected(accessory)) {
            reason = "accessory is not registered as connected";
        } else if (isAccessoryUsedForTransaction(accessory)) {
            reason = "accessory is currently utilized";
        } else {
            return true;
        }

        Log.t(TAG, reason);
        return false;
    }

    public void detachTransaction(Transaction transaction) {
        mOngoingTransactions.remove(transaction);

        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    /**
     * Removes the binding by transaction key, which frees the accessory again for
     * isAccessoryUsedForTransaction and canTransaction. The accessory argument is not used.
     */
    public void detachTransaction(Transaction transaction, Accessory accessory) {
        mTransactionAccessoryBidiMap.remove(transaction);
        mOngoingTransactions.remove(transaction);

        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    /**
     * An empty list is created if none exists, so detaching from an unknown accessory leaves an
     * empty entry instead of failing.
     */
    public void detachWorkflow(AccessoryOperation accessoryOperation, Accessory accessory) {
        internalInitForWorkflowAndAccessory(accessoryOperation, accessory);
        ArrayList<AccessoryOperation> list = mAccessoryToWorkflow.get(accessory);
        list.remove(accessoryOperation);
    }

    public Transaction getTransactionRunningOnAccessory(Accessory accessory) {
        return mTransactionAccessoryBidiMap.getKey(accessory);
    }

    /**
     * A missing list and an emptied list both count as not being in a workflow. It returns true
     * only when at least one operation is attached.
     */
    public boolean isAccessoryInWorkflow(Accessory accessory) {
        ArrayList<AccessoryOperation> list = mAccessoryToWorkflow.get(accessory);
        if (list != null && list.size() != 0) {
            return true;
        }
        return false;
    }

    public boolean isAccessoryUsedForTransaction(Accessory accessory) {
        return mTransactionAccessoryBidiMap.containsValue(accessory);
    }

    public boolean isAnyTransactionOngoing() {
        return mOngoingTransactions.size() > 0;
    }

    public boolean isConnected(Accessory accessory) {
        return mConnectedAccessories.contains(accessory);
    }

    public boolean isMetricsSubmissionOngoing() {
        return mMetricsSubmissionOngoing;
    }

    public boolean isOngoing(Transaction transaction) {
        return mOngoingTransactions.contains(transaction);
    }

    public boolean isTransactionAttached(Transaction transaction) {
        return mTransactionAccessoryBidiMap.containsKey(transaction);
    }

    public void removeConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.remove(accessory);
    }

    public void setMetricsSubmissionOngoing(boolean metricsSubmissionOngoing) {
        mMetricsSubmissionOngoing = metricsSubmissionOngoing;
    }

}
