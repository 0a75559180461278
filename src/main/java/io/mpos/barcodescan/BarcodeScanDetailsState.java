/*
 * Holds the mutable state of one barcode scan run (detailed state, localized information lines and
 * error) and exposes it through the BarcodeScanProcessDetails read interface. The coarse state is
 * derived from the detailed state on every read, so setting only the detailed state keeps the two
 * consistent.
 */
package io.mpos.barcodescan;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.BarcodeScanProcessDetails;
import io.mpos.transactionprovider.BarcodeScanState;
import io.mpos.transactionprovider.BarcodeScanStateDetails;

public class BarcodeScanDetailsState implements BarcodeScanProcessDetails {

    /**
     * Starts at INITIALIZED, so a read before the first update still yields a defined state.
     */
    private BarcodeScanStateDetails stateDetails = BarcodeScanStateDetails.INITIALIZED;

    /**
     * Null until setInformation is first called; it holds whatever array was passed in.
     */
    private String[] information;

    private MposError error;

    //region getters
    public BarcodeScanState currentState() {
        return BarcodeScanState.fromDetails(stateDetails);
    }

    @Override
    public MposError getError() {
        return error;
    }

    @Override
    public String[] getInformation() {
        return information;
    }
    //endregion

    @Override
    public BarcodeScanState getState() {
        return currentState();
    }

    @Override
    public BarcodeScanStateDetails getStateDetails() {
        return currentStateDetails();
    }

    //region public setters
    public void setError(MposError error) {
        this.error = error;
    }

    public void setStateDetails(BarcodeScanStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public void setInformation(String[] localizedInformation) {
        this.information = localizedInformation;
    }
    //endregion

    public BarcodeScanStateDetails currentStateDetails() {
        return stateDetails;
    }
}
