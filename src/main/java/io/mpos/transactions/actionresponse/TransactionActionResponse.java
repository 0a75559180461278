/*
 * Empty abstract base for action responses; subclasses hold all data.
 */
package io.mpos.transactions.actionresponse;

public abstract class TransactionActionResponse {

    public TransactionActionResponse() {

    }

}
