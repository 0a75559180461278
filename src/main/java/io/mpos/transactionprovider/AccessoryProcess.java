/*
 * Handle for a running accessory operation, with abort checks and details.
 */
package io.mpos.transactionprovider;

public interface AccessoryProcess {
    boolean requestAbort();

    boolean canBeAborted();

    AccessoryProcessDetails getDetails();
}
