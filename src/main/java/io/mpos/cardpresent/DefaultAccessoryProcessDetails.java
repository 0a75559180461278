/*
 * Holds four values fixed in the constructor and hands them back unchanged through the getters;
 * only the information lines are normalized on the way in.
 */
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

import java.util.Arrays;

/**
 * Snapshot of an accessory process: state, sub-state, two display lines and the error that ended
 * it, if any.
 */
public class DefaultAccessoryProcessDetails implements AccessoryProcessDetails {
    private final AccessoryProcessDetailsState state;
    private final AccessoryProcessDetailsStateDetails stateDetails;
    private final String[] information;
    private final MposError error;

    public DefaultAccessoryProcessDetails(AccessoryProcessDetailsState state, AccessoryProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        this.state = state;
        this.stateDetails = stateDetails;
        // The caller's array goes through Helper.ensureStringArrayWithSize with a size of 2, and
        // getInformation returns whatever that call produced.
        this.information = Helper.ensureStringArrayWithSize(information, 2);
        this.error = error;
    }

    @Override
    public AccessoryProcessDetailsState getState() {
        return state;
    }

    @Override
    public AccessoryProcessDetailsStateDetails getStateDetails() {
        return stateDetails;
    }

    @Override
    public String[] getInformation() {
        // The stored array itself is returned, so changes a caller makes to its elements show up
        // in later reads of this snapshot.
        return information;
    }

    @Override
    public MposError getError() {
        return error;
    }

    @Override
    public String toString() {
        // The labels keep m-prefixed names that differ from the field names; Arrays.toString
        // prints the line contents rather than the array identity.
        return "DefaultAccessoryProcessDetails{" +
                "mState=" + state +
                ", mDetails=" + stateDetails +
                ", mError=" + error +
                ", mInformation=" + Arrays.toString(information) +
                '}';
    }
}
