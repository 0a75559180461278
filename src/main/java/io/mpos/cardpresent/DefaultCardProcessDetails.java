/*
 * Holds the card process's state, state details, error and display information as plain mutable
 * fields, starting at CREATED and INITIALIZED. The copy constructor takes a snapshot of another
 * instance. The interface getters getState and getStateDetails delegate to the value getters, so
 * both pairs always return the same values.
 */
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultCardProcessDetails implements CardProcessDetails {

    private CardProcessDetailsState mState;

    private CardProcessDetailsStateDetails mStateDetails;

    private MposError mError;

    private String[] mInformation;

    /**
     * Error and information stay null until a setter is called.
     */
    public DefaultCardProcessDetails() {
        this.mState = CardProcessDetailsState.CREATED;
        this.mStateDetails = CardProcessDetailsStateDetails.INITIALIZED;
        this.mError = null;
        this.mInformation = null;
    }

    /**
     * Copies field by field, and the information array is copied by reference, so the copy and the
     * source share the same String array.
     */
    public DefaultCardProcessDetails(DefaultCardProcessDetails details) {
        this.mState = details.getProcessStateValue();
        this.mStateDetails = details.getDetailsValue();
        this.mError = details.getError();
        this.mInformation = details.getInformation();
    }

    public CardProcessDetailsState getProcessStateValue() {
        return this.mState;
    }

    public void setError(MposError error) {
        this.mError = error;
    }

    public void setState(CardProcessDetailsState state) {
        this.mState = state;
    }

    public void setStateDetails(CardProcessDetailsStateDetails stateDetails) {
        this.mStateDetails = stateDetails;
    }

    public void setInformation(String[] information) {
        this.mInformation = information;
    }

    public CardProcessDetailsStateDetails getDetailsValue() {
        return this.mStateDetails;
    }

    @Override
    public MposError getError() {
        return mError;
    }

    @Override
    public String[] getInformation() {
        return this.mInformation;
    }

    @Override
    public CardProcessDetailsState getState() {
        return getProcessStateValue();
    }

    @Override
    public CardProcessDetailsStateDetails getStateDetails() {
        return getDetailsValue();
    }

    /**
     * Arrays.toString prints "null" for a missing information array instead of throwing.
     */
    @Override
    public String toString() {
        return "DefaultCardProcessDetails{" +
                "mState=" + mState +
                ", mStateDetails=" + mStateDetails +
                ", mError=" + mError +
                ", mInformation=" + Arrays.toString(mInformation) +
                '}';
    }
}
