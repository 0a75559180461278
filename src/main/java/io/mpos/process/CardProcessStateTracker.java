/*
 * Keeps a card process's state in one details object and reports it to a read-card listener
 * through the event dispatcher. Each update stores state, detailed state, information lines and
 * error together, then posts a snapshot built with the copy constructor at posting time. Failures
 * put the localized error-type name into the FAILED prompt. Prompt-driven updates take their text
 * from ProcessDetailsMapper. complete() sends the current state to onCompleted.
 */
package io.mpos.process;

import io.mpos.cardpresent.DefaultCardProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;

import java.util.Arrays;

public class CardProcessStateTracker {
    private String tag;
    private CardProcess cardProcess;
    private ReadCardProcessListener listener;
    private EventDispatcher eventDispatcher;
    private DefaultCardProcessDetails details;

    public CardProcessStateTracker(String tag, CardProcess cardProcess, ReadCardProcessListener listener, EventDispatcher eventDispatcher) {
        this.tag = tag;
        this.cardProcess = cardProcess;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.details    = new DefaultCardProcessDetails();
    }

    private void postState() {
        Log.d(tag, "posting new state:" + getDetails().getProcessStateValue() + "::" + getDetails().getDetailsValue() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The snapshot is taken before dispatch, so the listener receives the state as it was when
        // posted, not when the dispatcher runs.
        final CardProcessDetails snapshot = new DefaultCardProcessDetails(this.details);
        eventDispatcher.fire(new Runnable() {

            @Override
            public void run() {
                listener.onStatusChanged(cardProcess, snapshot);
            }
        });
    }

    public DefaultCardProcessDetails getDetails() {
        return details;
    }

    /**
     * The error type's key is localized into centered text, which becomes the argument of the
     * FAILED prompt. The result is stored with FAILED state and the error, and then posted.
     */
    public void fail(MposError error) {
        LocalizationPrompt prompt = ProcessDetailsMapper.toCardPrompt(CardProcessDetailsStateDetails.FAILED);
        String[] errorName = LocalizationServer.getInstance().getCenteredLocalizationError(new LocalizationPromptParameters.Builder(error.getErrorType().getKey()).build());
        String[] text = DisplayTextHelper.localize(new LocalizationPromptParameters.Builder(prompt).arguments(errorName).build());
        storeState(CardProcessDetailsState.FAILED, CardProcessDetailsStateDetails.FAILED, DisplayTextHelper.formatForDisplay(text), error);
        postState();
    }

    public void updateStateFromPrompt(CardProcessDetailsState cardProcessState, CardProcessDetailsStateDetails cardProcessDetailsState) {
        LocalizationPrompt prompt = ProcessDetailsMapper.toCardPrompt(cardProcessDetailsState);
        // A state posts only when the mapper gives a real prompt; a null prompt and NONE both
        // leave the details unchanged and post nothing.
        if (prompt == null) {
            //no prompt mapped for this state, nothing is posted
        } else if (prompt == LocalizationPrompt.NONE) {
            return;
        } else {
            updateState(cardProcessState, cardProcessDetailsState, DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(prompt)));
        }
    }

    public void updateState(CardProcessDetailsState cardProcessState, CardProcessDetailsStateDetails cardProcessDetailsState, String[] information) {
        // Passing null clears any error left by an earlier fail().
        storeState(cardProcessState, cardProcessDetailsState, information, null);
        postState();
    }

    /**
     * Overwrites all four fields, error included, without posting; nothing reaches the listener
     * until a later post or complete().
     */
    public void storeState(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        this.details.setState(state);
        this.details.setStateDetails(stateDetails);
        this.details.setInformation(information);
        this.details.setError(error);
    }

    public void updateStateDetails(CardProcessDetailsStateDetails stateDetails) {
        // The coarse state is derived from the detailed state through the mapper, so callers
        // supply only the detail.
        updateStateFromPrompt(ProcessDetailsMapper.toCardState(stateDetails), stateDetails);
    }

    /**
     * Does not change the state, so the final state must be stored or posted before this call.
     */
    public void complete() {
        Log.d(tag, "completing:" + getDetails().getProcessStateValue() + "::" + getDetails().getDetailsValue() + " information=" + Arrays.toString(getDetails().getInformation()));
        final CardProcessDetails snapshot = new DefaultCardProcessDetails(this.details);
        eventDispatcher.fire(new Runnable() {

            @Override
            public void run() {
                listener.onCompleted(cardProcess, snapshot);
            }
        });
    }
}
