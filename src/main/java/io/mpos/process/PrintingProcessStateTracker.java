/*
 * Keeps a printing process's state and reports it to a printing listener through the event
 * dispatcher. Unlike the card tracker, it passes the live details object, so a listener sees the
 * fields as they are when the dispatcher runs it. fail, updateState and complete synchronize on
 * the tracker, and updateStateFromPrompt reaches the listener only through the synchronized
 * updateState.
 */
package io.mpos.process;

import io.mpos.cardpresent.DefaultPrintingProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;

import java.util.Arrays;

public class PrintingProcessStateTracker {
    private String tag;
    private PrintingProcess printingProcess;
    private PrintingProcessListener listener;
    private EventDispatcher eventDispatcher;
    private DefaultPrintingProcessDetails details;

    /**
     * Takes the event dispatcher before the listener, the reverse of the card tracker's
     * constructor.
     */
    public PrintingProcessStateTracker(String tag, PrintingProcess printingProcess, EventDispatcher eventDispatcher, PrintingProcessListener listener) {
        this.tag = tag;
        this.printingProcess = printingProcess;
        this.listener    = listener;
        this.eventDispatcher = eventDispatcher;
        this.details    = new DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    private void postState() {
        Log.d(tag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        eventDispatcher.fire(new Runnable() {

            @Override
            public void run() {
                    // The shared details object is sent without copying, so later updates made
                    // before this runs show through.
                    listener.onStatusChanged(printingProcess, details);
               }
        });
    }

    public PrintingProcessDetails getDetails() {
        return details;
    }

    /**
     * Requires a DefaultMposError with non-null info, or the cast or trim throws. The info text is
     * trimmed in place before the error is stored. The localized error-type name then fills the
     * FAILED prompt.
     */
    public synchronized void fail(MposError error) {
        ((DefaultMposError)error).setInfo(error.getInfo().trim());
        details.setError(error);
        details.setStateDetails(PrintingProcessDetailsStateDetails.FAILED);
        details.setState(PrintingProcessDetailsState.FAILED);
        LocalizationPrompt prompt = ProcessDetailsMapper.toPrintingPrompt(PrintingProcessDetailsStateDetails.FAILED);
        String[] localizedErrorArgument = LocalizationServer.getInstance().getCenteredLocalizationError(new LocalizationPromptParameters.Builder(error.getErrorType().getKey()).build());
        String[] text = DisplayTextHelper.localize(new LocalizationPromptParameters.Builder(prompt).arguments(localizedErrorArgument).build());
        details.setInformation(DisplayTextHelper.formatForDisplay(text));
        postState();
    }

    public void updateStateFromPrompt(PrintingProcessDetailsState printingProcessState, PrintingProcessDetailsStateDetails printingProcessDetailsState) {
        LocalizationPrompt prompt = ProcessDetailsMapper.toPrintingPrompt(printingProcessDetailsState);
        // A state posts only when the mapper gives a real prompt; a null prompt and NONE both
        // leave the details unchanged and post nothing.
        if (prompt == null) {
            //no prompt mapped for this state, nothing is posted
        } else if (prompt == LocalizationPrompt.NONE) {
            return;
        } else {
            updateState(printingProcessState, printingProcessDetailsState, DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(prompt)));
        }
     }

    /**
     * Leaves the error field untouched, so an error from an earlier fail() remains after a later
     * state update.
     */
    public synchronized void    updateState(PrintingProcessDetailsState printingProcessState, PrintingProcessDetailsStateDetails printingProcessDetailsState, String[] information) {
        this.details.setState(printingProcessState);
        this.details.setStateDetails(printingProcessDetailsState);
        this.details.setInformation(information);
        postState();
    }

    public void updateStateDetails(PrintingProcessDetailsStateDetails stateDetails) {
        // The coarse state is derived from the detailed state through the mapper.
        updateStateFromPrompt(ProcessDetailsMapper.toPrintingState(stateDetails), stateDetails);
    }

    /**
     * Does not change the state; the listener gets the live details, so a later update can alter
     * what it reads.
     */
    public synchronized void complete() {
        Log.d(tag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(printingProcess, details);
            }
        });
    }
}
