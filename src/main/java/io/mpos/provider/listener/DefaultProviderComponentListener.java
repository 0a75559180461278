/*
 * Gives empty implementations of all three ProviderComponentListener callbacks: accessory state
 * changes, transaction state changes and display updates. A subclass overrides only the ones it
 * needs, and events that are not overridden are dropped.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public class DefaultProviderComponentListener implements ProviderComponentListener {

    @Override
    public void onAccessoryStateChange(Accessory paySDKAccessory, AccessoryState accessoryState) {

    }

    /**
     * The boolean is named cardInserted in the interface and inTerminal here; it is the same third
     * argument either way.
     */
    @Override
    public void onTransactionStateChange(Transaction paySDKTransaction, TransactionState transactionState, boolean inTerminal) {

    }

    @Override
    public void onDisplayUpdate(String[] strings, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {

    }
}
