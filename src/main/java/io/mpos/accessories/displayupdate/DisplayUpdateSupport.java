package io.mpos.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.transactions.Transaction;

/**
 * Base interface for display update support.
 * <p/>
 * For each supported display update process, create interfaces that extend this one
 * (see {@link PINDisplayUpdateSupport})
 */
public interface DisplayUpdateSupport {
    /**
     * Sub-interfaces add data for one update type on top of these.
     */
    public Accessory getAccessory();
    public Transaction getTransaction();
}
