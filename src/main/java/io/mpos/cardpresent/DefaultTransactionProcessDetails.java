/*
 * Holds one snapshot of a transaction process: the coarse state, the detailed state, display lines
 * and an optional error. Both constructors pass the display lines to
 * Helper.ensureStringArrayWithSize with a size of 2, and the three-argument constructor leaves the
 * error null. equals and hashCode use all four fields, comparing the information arrays by
 * content. As a result, two snapshots built from the same values are equal, even if they are
 * separate array instances.
 */
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultTransactionProcessDetails implements TransactionProcessDetails {
    private TransactionProcessDetailsState state;
    private TransactionProcessDetailsStateDetails stateDetails;
    private String[] information;
    private MposError error;

    public DefaultTransactionProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this.state = state;
        this.stateDetails = stateDetails;
        this.information = Helper.ensureStringArrayWithSize(information, 2);
    }

    public DefaultTransactionProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        this.state = state;
        this.stateDetails = stateDetails;
        this.information = Helper.ensureStringArrayWithSize(information, 2);
        this.error = error;
    }

    public TransactionProcessDetailsState getTransactionState() {
        return state;
    }

    public TransactionProcessDetailsStateDetails getTransactionStateDetails() {
        return stateDetails;
    }

    /**
     * Requires exactly the same runtime class, so an instance never equals a subclass instance.
     * state and stateDetails are compared by reference and the error with its own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionProcessDetails that = (DefaultTransactionProcessDetails) o;

        if (state != that.state) return false;
        if (stateDetails != that.stateDetails) return false;
        if (error != null ? !error.equals(that.error) : that.error != null) return false;
        return Arrays.equals(information, that.information);
    }

    @Override
    public MposError getError() {
        return error;
    }

    @Override
    public String[] getInformation() {
        // Returns the stored array itself, so a caller that writes into it changes this object's
        // equality and hash code.
        return this.information;
    }

    /**
     * Both interface getters delegate to the transaction-named getters, so each pair always
     * returns the same value.
     */
    @Override
    public TransactionProcessDetailsState getState() {
        return getTransactionState();
    }

    @Override
    public TransactionProcessDetailsStateDetails getStateDetails() {
        return getTransactionStateDetails();
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the multiplier 31, each null contributing
        // 0. For example, all-null fields give 0, and a non-null state alone gives
        // state.hashCode() * 31 * 31 * 31.
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (stateDetails != null ? stateDetails.hashCode() : 0);
        result = 31 * result + (error != null ? error.hashCode() : 0);
        result = 31 * result + (information != null ? Arrays.hashCode(information) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DefaultTransactionProcessDetails{" +
                "mState=" + state +
                ", mDetails=" + stateDetails +
                ", mError=" + error +
                ", mInformation=" + Arrays.toString(information) +
                '}';
    }
}
