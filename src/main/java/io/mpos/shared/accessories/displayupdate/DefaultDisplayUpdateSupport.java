package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.transactions.Transaction;

/**
 * Display update data for plain text updates: only the accessory that shows the text.
 */
public class DefaultDisplayUpdateSupport implements DisplayUpdateSupport {

    private final Accessory mAccessory;

    public DefaultDisplayUpdateSupport(Accessory accessory) {
        // Stored as given; this class and its PIN subclass always report a null transaction.
        mAccessory = accessory;
    }

    @Override
    public Accessory getAccessory() {
        return mAccessory;
    }

    /**
     * Display updates of the accessory are not tied to a transaction object, so there is none.
     */
    @Override
    public Transaction getTransaction() {
        return null;
    }
}
