/*
 * Groups three independently settable encryption states of an accessory in one mutable holder.
 * Only the no-argument constructor relies on the UNKNOWN defaults.
 */
package io.mpos.shared.accessories;

/**
 * The encryption states an accessory reports: generic, PIN and SRED. All start as UNKNOWN.
 */
public class EncryptionDetails {

    private EncryptionDetailsState mGenericState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mPinState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mSredState = EncryptionDetailsState.UNKNOWN;

    public EncryptionDetails() {
    }

    /**
     * Stores the states as given. A null argument stays null rather than falling back to UNKNOWN,
     * and the setters behave the same way.
     */
    public EncryptionDetails(EncryptionDetailsState genericState, EncryptionDetailsState pinState, EncryptionDetailsState sredState) {
        mGenericState = genericState;
        mPinState = pinState;
        mSredState = sredState;
    }

    public EncryptionDetailsState getGenericState() {
        return mGenericState;
    }

    public void setGenericState(EncryptionDetailsState genericState) {
        mGenericState = genericState;
    }

    public EncryptionDetailsState getPinState() {
        return mPinState;
    }

    public void setPinState(EncryptionDetailsState pinState) {
        mPinState = pinState;
    }

    public EncryptionDetailsState getSredState() {
        return mSredState;
    }

    public void setSredState(EncryptionDetailsState sredState) {
        mSredState = sredState;
    }

    @Override
    public String toString() {
        // Prints the three states in the order generic, PIN, SRED; a null state prints as null.
        return "EncryptionDetails{generic=" + mGenericState + ", pin=" + mPinState + ", sred=" + mSredState + "}";
    }
}
