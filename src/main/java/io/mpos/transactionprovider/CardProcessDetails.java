/*
 * Details for card reading processes, typed by coarse and fine card states.
 */
package io.mpos.transactionprovider;

public interface CardProcessDetails extends ProcessDetails<CardProcessDetailsState, CardProcessDetailsStateDetails> {

}
