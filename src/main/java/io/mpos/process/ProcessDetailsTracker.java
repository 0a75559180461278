/*
 * Holds the current status of one transaction process and reports each change to a listener
 * through an EventDispatcher. Every update replaces the whole DefaultTransactionProcessDetails
 * object instead of mutating it. Most updates then call postStatus, which fires onStatusChanged.
 * complete() marks the process finished and fires onCompleted. Display text is built by mapping
 * state details to a prompt with ProcessDetailsMapper, then localizing and formatting it with
 * DisplayTextHelper. The transaction stays null until setTransaction is called, and both listener
 * callbacks and updateInformation's sub-prompt use whatever value is set at that time.
 */
package io.mpos.process;

import io.mpos.cardpresent.DefaultTransactionProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;

public class ProcessDetailsTracker {
    private Transaction transaction;
    private String logTag;
    private TransactionProcess transactionProcess;
    private BasicTransactionProcessListener listener;
    private EventDispatcher eventDispatcher;

    /**
     * Starts as CREATED/INITIALIZED with a two-element information array of nulls. It is swapped
     * for a new object on every update, so a reference from getDetails is a snapshot.
     */
    private DefaultTransactionProcessDetails details;
    /**
     * Set only by complete() and never reset.
     */
    private boolean finished;

    public ProcessDetailsTracker(String logTag, TransactionProcess transactionProcess, final EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.logTag = logTag;
        this.transactionProcess = transactionProcess;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;

        details = new DefaultTransactionProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    /**
     * The runnable reads the details, listener and transaction fields when it runs, not when it is
     * fired. If the dispatcher runs it later, the listener may receive a newer details object than
     * the one that was logged.
     */
    private void postStatus() {
        Log.d(logTag, "posting new state:" + details.getState() + "::" + details.getStateDetails() + " error=" + details.getError() + " information=" + Arrays.toString(details.getInformation()));
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(transactionProcess, transaction, details);
            }
        });
    }

    public TransactionProcessDetails getDetails() {
        return details;
    }

    /**
     * Picks the INCONCLUSIVE or FAILED state pair. It localizes the error type's key into centered
     * error lines and passes them as arguments to the failure prompt for the transaction type. The
     * result is stored together with the error, so hasError() becomes true. A null error throws
     * NullPointerException at getErrorType. This method does not call complete(); the caller must
     * do that separately.
     */
    public synchronized void failWithError(MposError error, boolean isInconclusive, final TransactionType type) {
        final TransactionProcessDetailsStateDetails detailsState = isInconclusive ? TransactionProcessDetailsStateDetails.INCONCLUSIVE : TransactionProcessDetailsStateDetails.FAILED;
        final TransactionProcessDetailsState state = isInconclusive ? TransactionProcessDetailsState.INCONCLUSIVE : TransactionProcessDetailsState.FAILED;

        LocalizationPrompt localizationPrompt = ProcessDetailsMapper.toTransactionPrompt(detailsState);
        String[] errorDetails = LocalizationServer.getInstance().getCenteredLocalizationError(new LocalizationPromptParameters.Builder(error.getErrorType().getKey()).
                subPromptFromTransactionType(type).build());
        LocalizationPromptParameters promptParameters = new LocalizationPromptParameters.Builder(localizationPrompt)
                .subPromptFromTransactionType(type)
                .arguments(errorDetails)
                .build();
        String[] informationText = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(promptParameters));
        details = new DefaultTransactionProcessDetails(state, detailsState, informationText, error);
        postStatus();
    }

    /**
     * Changes state and details without posting, so listeners learn of the change only at the next
     * posting call. The information array is copied so the new details object does not share its
     * array with the previous one.
     */
    public void updateState(final TransactionProcessDetailsState state, final TransactionProcessDetailsStateDetails stateDetails) {
        // create a copy of the information string array
        String[] information = Arrays.copyOf(details.getInformation(), details.getInformation().length);
        details = new DefaultTransactionProcessDetails(state, stateDetails, information);
    }

    /**
     * Returns early, with no state change and no notification, whenever the details map to NONE.
     * For example, PROCESSING_WAITING_FOR_PIN leaves the old state in place. Otherwise the
     * localized, display-formatted prompt becomes the information.
     */
    public void updateStateWithPrompt(final TransactionProcessDetailsState state, final TransactionProcessDetailsStateDetails stateDetails, final TransactionType type) {
        LocalizationPrompt prompt = ProcessDetailsMapper.toTransactionPrompt(stateDetails);
        if (prompt == null || prompt == LocalizationPrompt.NONE) {
            return;
        }

        String[] informationText = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(new LocalizationPromptParameters.Builder(prompt)
                .subPromptFromTransactionType(type)
                .build()));
        updateStateWithInformation(state, stateDetails, informationText);
    }

    /**
     * Stores the given array as it is, without copying it, and posts the new status.
     */
    public synchronized void updateStateWithInformation(final TransactionProcessDetailsState state, final TransactionProcessDetailsStateDetails stateDetails, final String[] information) {
        details = new DefaultTransactionProcessDetails(state, stateDetails, information);
        postStatus();
    }

    /**
     * Derives the coarse state from the details, then follows the same NONE early-return rule as
     * updateStateWithPrompt.
     */
    public void updateDetailsWithPrompt(TransactionProcessDetailsStateDetails stateDetails, TransactionType type) {
        updateStateWithPrompt(ProcessDetailsMapper.toTransactionState(stateDetails), stateDetails, type);
    }

    public void updateDetailsWithInformation(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        updateStateWithInformation(ProcessDetailsMapper.toTransactionState(stateDetails), stateDetails, information);
    }

    /**
     * Replaces the listener passed to the constructor. Runnables that have already been fired but
     * have not yet run will call the new listener.
     */
    public void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Localizes the raw text first, then inserts it as arguments into the prompt for the current
     * state details. If those details map to NONE, the display text is a fresh array of two nulls,
     * so earlier information is cleared. The state, details and error are always kept.
     */
    public synchronized void updateInformation(final String information) {
        String[] informationText = information != null ? DisplayTextHelper.localize(new LocalizationPromptParameters.Builder(information)
                .subPromptFromTransaction(transaction)
                .build()) : null;
        LocalizationPrompt prompt = ProcessDetailsMapper.toTransactionPrompt(details.getStateDetails());
        String[] displayText = new String[2];
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            displayText = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(new LocalizationPromptParameters.Builder(prompt)
                    .subPromptFromTransaction(transaction)
                    .arguments(informationText)
                    .build()));
        }
        // Carries the error across, so a decline code or status text added after failWithError
        // leaves hasError() true.
        details = new DefaultTransactionProcessDetails(details.getState(), details.getStateDetails(), displayText, details.getError());
        postStatus();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * A decline code becomes the information of the current (declined) prompt; null leaves the
     * details as they are.
     */
    public void setDeclineCode(String declineCode) {
        if (declineCode != null) {
            updateInformation(declineCode);
        }
    }

    public boolean hasError() {
        return details.getError() != null;
    }

    /**
     * Does not check finished first, so a second call fires onCompleted again.
     */
    public synchronized void complete() {
        finished = true;
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(transactionProcess, transaction, details);
            }
        });
    }
}
