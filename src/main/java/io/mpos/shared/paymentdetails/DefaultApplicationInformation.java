/*
 * Holds one application's index, name and identifier as a mutable value with getters and setters;
 * toString gives only the name, so a list of these displays as the names.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.ApplicationInformation;

public class DefaultApplicationInformation implements ApplicationInformation {
    String mApplicationIdentifier, mApplicationName;
    int mIndex;

    /**
     * The fields have package access; this constructor leaves both strings null and the index 0
     * until the setters run.
     */
    public DefaultApplicationInformation() {
    }

    public DefaultApplicationInformation(int index, String applicationName, String applicationIdentifier) {
        mIndex = index;
        mApplicationName = applicationName;
        mApplicationIdentifier = applicationIdentifier;
    }

    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    public String getApplicationName() {
        return mApplicationName;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setApplicationIdentifier(String applicationIdentifier) {
        mApplicationIdentifier = applicationIdentifier;
    }

    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return mApplicationName;
    }
}
