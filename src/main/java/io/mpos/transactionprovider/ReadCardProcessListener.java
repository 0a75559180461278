/*
 * Receives status changes and completion of a card reading process.
 */
package io.mpos.transactionprovider;

public interface ReadCardProcessListener extends BasicProcessListener<CardProcess, CardProcessDetails> {

}
