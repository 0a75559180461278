/*
 * Holds the printing process's state, state details, error and display information. The
 * constructor sets only the state details, so state, error and information stay null until they
 * are set. The fields are package-private, so code in this package can change them without going
 * through the setters.
 */
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultPrintingProcessDetails implements PrintingProcessDetails {
    PrintingProcessDetailsState state;
    PrintingProcessDetailsStateDetails stateDetails;
    MposError error;
    String[] information;

    public DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails details) {
        this.stateDetails = details;
    }

    public PrintingProcessDetailsState getProcessStateValue() {
        return this.state;
    }

    public void setError(MposError error) {
        this.error = error;
    }

    public void setState(PrintingProcessDetailsState state) {
        this.state = state;
    }

    public void setStateDetails(PrintingProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public void setInformation(String[] information) {
        // The stored array is whatever Helper.ensureStringArrayWithSize returns for a size of 2,
        // which may not be the array the caller passed.
        this.information = Helper.ensureStringArrayWithSize(information, 2);
    }

    public PrintingProcessDetailsStateDetails getDetailsValue() {
        return this.stateDetails;
    }

    @Override
    public MposError getError() {
        return error;
    }

    @Override
    public String[] getInformation() {
        return this.information;
    }

    @Override
    public PrintingProcessDetailsState getState() {
        return getProcessStateValue();
    }

    @Override
    public PrintingProcessDetailsStateDetails getStateDetails() {
        return getDetailsValue();
    }

    /**
     * The text shows the state details, error and information, but not the state.
     */
    @Override
    public String toString() {
        return "DefaultPrintingProcessDetails{" +
                "mDetails=" + stateDetails +
                ", mError=" + error +
                ", mInformation=" + Arrays.toString(information) +
                '}';
    }
}
