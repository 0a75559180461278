package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

import java.io.Serializable;

/**
 * Serializable snapshot of a process, giving a coarse state S, a finer detail D, informational
 * lines and an error.
 */
public interface ProcessDetails<S extends Enum<S>, D extends Enum<D>> extends Serializable {
    S getState();

    D getStateDetails();

    /**
     * Contains information about the transaction. For the recommended way
     * of communicating messages to the merchant and customer see {@link #getError()}
     */
    String[] getInformation();

    /**
     * Provides error message in case of failure.
     */
    MposError	getError();

}
