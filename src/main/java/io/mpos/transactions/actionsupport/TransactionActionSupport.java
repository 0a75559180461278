/*
 * Marker interface with no methods, extended by specific action-support types.
 */
package io.mpos.transactions.actionsupport;

public interface TransactionActionSupport {

}
