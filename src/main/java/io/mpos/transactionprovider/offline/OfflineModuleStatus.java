package io.mpos.transactionprovider.offline;

/**
 * Indicates whether the mPOS Client SDK can process transactions offline or not.
 */
public enum OfflineModuleStatus {
    /**
     * Offline transaction handling has not been enabled or disabled in the current SDK instance.
     */
    UNKNOWN,

    /**
     * Offline transaction handling has been enabled in the current SDK instance.
     */
    ENABLED,

    /**
     * Offline transaction handling has been disabled in the current SDK instance.
     */
    DISABLED
}
