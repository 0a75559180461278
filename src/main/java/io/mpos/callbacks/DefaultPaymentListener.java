/*
 * Base payment listener in which every callback method has an empty body, so a subclass overrides
 * only the outcomes it cares about and the rest are ignored.
 */
package io.mpos.callbacks;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

public class DefaultPaymentListener {

    public void success() {

    }

    public void approved() {

    }

    public void decline() {

    }

    public void failure(MposError error) {

    }

    public void cancel() {

    }

    /**
     * Receives two transactions, one per side, and discards both unless overridden.
     */
    public void replaced(DefaultTransaction mPOSTransaction,
                         DefaultTransaction externalPOSTransaction) {

    }

    public void pending() {

    }

    public void bypass() {

    }

    public void unableToGoOnline(MposError error) {

    }
}
