/*
 * Details for accessory processes, typed by their coarse and fine state enums.
 */
package io.mpos.transactionprovider;

public interface AccessoryProcessDetails extends ProcessDetails<AccessoryProcessDetailsState, AccessoryProcessDetailsStateDetails> {
}
