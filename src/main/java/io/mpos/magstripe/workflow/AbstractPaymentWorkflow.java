/*
 * Drives a card payment through a chain of steps, each run by a fragment object stored in
 * workflowFragment. start runs the subclass's internalStart on a background task, and
 * step3_1_execute runs the primary workflow and hands its outcome to step3_2_executeOnAccessory.
 * Separately, step4_signature, step5_identification and step6_finalize end in returnSuccess or
 * returnFailure on the TransactionWorkflowListener. The abort, void, error and disconnect paths
 * each set the transaction's status and details code, then start their own fragment whose
 * callbacks report the final result. The state field decides whether an integrator abort is
 * accepted, and each change in abortability is posted on the event bus.
 */
package io.mpos.magstripe.workflow;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.net.tls.ErrorClassifier;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.processing.ProcessingOptions.CvmType;
import io.mpos.workflow.AccessoryOperation;
import io.mpos.workflow.Workflow;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.workflow.factory.DefaultWorkflowFactory;
import io.mpos.workflow.factory.WorkflowFactory;
import io.mpos.workflow.fragment.AbortFragment;
import io.mpos.workflow.fragment.AwaitingCompletionFragment;
import io.mpos.workflow.fragment.CardProcessingAbortFragment;
import io.mpos.workflow.fragment.ErrorFragment;
import io.mpos.workflow.fragment.FragmentFactory;
import io.mpos.workflow.fragment.CustomerIdentificationFragment;
import io.mpos.workflow.fragment.RequestDccPaymentState;
import io.mpos.workflow.fragment.SignatureVerificationFragment;
import io.mpos.workflow.fragment.UnableToGoOnlineFragment;
import io.mpos.workflow.fragment.WorkflowState;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.processing.support.IssuerCurrencyResolver;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.EmvErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.FallbackStatus;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;
import java.util.concurrent.Callable;

import static io.mpos.transactions.TransactionState.AWAITING_COMPLETION;
import static io.mpos.transactions.TransactionStatus.DECLINED;
import static io.mpos.transactions.TransactionStatus.ERROR;
import static io.mpos.transactions.TransactionStatus.INCONCLUSIVE;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;

/**
 * Base for payment workflows: subclasses supply internalStart, which start runs off the caller's
 * thread, while this class holds the shared transaction, the current fragment and both listeners.
 */
public abstract class AbstractPaymentWorkflow extends AccessoryOperation implements Workflow {
    
    private static final String TAG = "PaymentWorkflow";
    
    /**
     * Set by abort on every call and read only by returnAbortFailure and returnAbortSuccess, which
     * skip it when null, so abort results go to the most recent abort caller.
     */
    protected FailureSuccessListener abortListener;

    /**
     * Set by start; requestAction calls it without a null check, so start must run before any
     * action is requested, while the return helpers tolerate null.
     */
    protected TransactionWorkflowListener transactionListener;

    /**
     * The fragment currently running; each step replaces it before starting the new one, and
     * continueWithAction, abort and disconnect handling act on whatever is stored here.
     */
    protected WorkflowState workflowFragment;

    /**
     * Starts in PREPAYMENT, the only state in which canBeAborted is true; change it only through
     * updateInternalWorkflowState so abortability changes get posted.
     */
    private PaymentWorkflowState state = PaymentWorkflowState.PREPAYMENT;

    private io.mpos.magstripe.workflow.WorkflowState stateDetails = io.mpos.magstripe.workflow.WorkflowState.UNKNOWN;

    /**
     * Never null, as the constructor checks; every step mutates it in place, setting status,
     * details code and error before starting the next fragment.
     */
    protected DefaultTransaction transaction;

    private final TransactionOperations transactionProcessor;

    private final Configuration configuration;

    private final Locale locale;

    /**
     * Builds the primary and secondary workflow fragments used by step3_1_execute and
     * step6_finalize.
     */
    private WorkflowFactory workflowFragmentFactory;

    /**
     * Builds the abort and void fragments, reached through getFragmentFactory so subclasses can
     * return a different factory.
     */
    private final FragmentFactory fragmentFactory = new FragmentFactory();

    /**
     * Uses a DefaultWorkflowFactory for the primary and secondary workflows.
     */
    public AbstractPaymentWorkflow(TransactionOperations transactionProcessor,
            Configuration configuration, Locale locale, DefaultTransaction transaction) {
        this(transactionProcessor, configuration, locale, transaction, new DefaultWorkflowFactory());
    }

    public AbstractPaymentWorkflow(TransactionOperations transactionProcessor,
            Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFactory workflowFragmentFactory) {
        // Only the transaction is validated; the other arguments are stored as given.
        if(transaction == null) {
            throw new IllegalArgumentException("The transaction must not be null");
        }
        this.transaction = transaction;
        this.transactionProcessor = transactionProcessor;
        this.configuration = configuration;
        this.locale = locale;
        this.workflowFragmentFactory = workflowFragmentFactory;
    }

    /**
     * Sends the action to the accessory's interaction module first and its display module second,
     * before any fragment sees it.
     */
    private void internalDistributeToModules(TransactionAction action, TransactionActionResponse actionResponse) {
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().continueWithAction(action, actionResponse);
        accessory.getDisplayModule().continueWithAction(action, actionResponse);
    }

    /**
     * Moves to POST_PAYMENT, then runs customer identification only if AccessoryPromptHelper says
     * it is required. A true result continues to step6_finalize, false voids with
     * DECLINED_CARD_OR_TERMINAL_DECLINED, and a fragment failure voids while keeping any declined
     * code already set.
     */
    private void step5_identification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (AccessoryPromptHelper.requiresCustomerIdentification(transaction)) {
            workflowFragment = new CustomerIdentificationFragment(transaction, this, new BooleanSuccessListener() {
                @Override
                public void success(boolean executed) {
                    if (executed) {
                        step6_finalize();
                    } else {
                        voidTransaction(DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new DefaultPaymentListener() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.start();
        } else {
            step6_finalize();
        }
    }

    /**
     * Integrator abort, accepted only in PREPAYMENT; otherwise the listener gets
     * TRANSACTION_NO_LONGER_ABORTABLE. When accepted it moves to ABORT, releases the running
     * fragment, resets the accessory modules and starts the device-then-gateway abort sequence.
     */
    @Override
    public void abort(FailureSuccessListener listener) {
        // Stored before the checks so that rejections also reach this listener through
        // returnAbortFailure.
        abortListener = listener;
        
        if(getState() != PaymentWorkflowState.PREPAYMENT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }
        if(getState() == PaymentWorkflowState.ABORT) {
            // already being aborted
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // Leaving PREPAYMENT flips canBeAborted to false, so this also posts a state-changed event
        // and makes any later abort call fail.
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        // Released before the abort fragments replace workflowFragment, so the old fragment stops
        // acting on the transaction.
        if (workflowFragment != null) {
            workflowFragment.release();
        }

        transaction.getAccessory().resetModules();
        internalAbortTransactionTriggeredByIntegrator();
    }

    /**
     * When the transaction is already APPROVED or ACCEPTED, a disconnect does not cancel it: the
     * workflow moves to POST_PAYMENT, marks AWAITING_COMPLETION and reports approval. Any other
     * status goes to internalAbortTransactionAsResultOfAccessoryDisconnect as a terminal error.
     */
    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        if (transaction.getStatus() == TransactionStatus.APPROVED || transaction.getStatus() == TransactionStatus.ACCEPTED) {
            updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
            transaction.propagateStateChange(AWAITING_COMPLETION);
            returnSuccess();
            return;
        }

        updateInternalWorkflowState(PaymentWorkflowState.ABORT);
        if (workflowFragment != null) {
            workflowFragment.release();
        }
        internalAbortTransactionAsResultOfAccessoryDisconnect();
    }

    /**
     * Returns at once if the state is already ABORT, so it never runs twice. It keeps an existing
     * ABORTED details code and otherwise sets ABORTED_SHOPPER_ABORTED. The abort fragment's
     * success reports the transaction's stored error as a failure, and its failure falls through
     * to errorTransaction.
     */
    protected void abortTransaction() {
        if(getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        updateInternalWorkflowState(PaymentWorkflowState.ABORT);
        if(transaction.getStatus() != TransactionStatus.ABORTED) {
            transaction.setStatus(TransactionStatus.ABORTED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        workflowFragment = getFragmentFactory().createAbortFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction();
            }

            @Override
            public void success() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.start();
    }

    /**
     * Sets the given code first; because the status is then already ABORTED, abortTransaction
     * keeps this code instead of writing ABORTED_SHOPPER_ABORTED. For example,
     * ABORTED_MERCHANT_ABORTED passed in from step4_signature survives.
     */
    protected void abortTransaction(TransactionStatusDetailsCodes detailsCode) {
        // Checked here too, so a second call cannot overwrite the code of an abort already under
        // way.
        if(getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(detailsCode);
        abortTransaction();
    }

    /**
     * Replaces the card's customer verification with the one the server configuration forces for
     * this scheme and source. Nothing changes when the server uses the default CVM, or when the
     * forced type is DEFAULT or any value the switch does not list. NONE, PIN and SIGNATURE map to
     * NONE, PIN_ONLINE and SIGNATURE.
     */
    protected void applyServerBasedCvmRequirement() {
        ProcessingOptionsContainer options = configuration.getProcessingOptionsContainer();
        // The cast requires the payment details to be a DefaultPaymentDetails; any other type
        // throws ClassCastException here.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        if (options.usesDefaultCvm(paymentDetails.getScheme(), paymentDetails.getSource())) {
            Log.t(TAG, "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
            return;
        } else { // force CVM from server
            CvmType cvmRequirement = options.getOptions(paymentDetails.getScheme(), paymentDetails.getSource()).getCvm();
            Log.t(TAG, "Server forces " + cvmRequirement + " as CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());

            PaymentDetailsCustomerVerificationDetailed customerVerification;

            switch(cvmRequirement) {
                case NONE:
                    customerVerification = PaymentDetailsCustomerVerificationDetailed.NONE;
                    break;

                // A forced DEFAULT has no detailed-verification counterpart here, so the existing
                // value is left in place.
                case DEFAULT:
                    Log.t(TAG, "cannot force CVM to " + cvmRequirement + ", using DEFAULT one for now");
                    return;

                case PIN:
                    customerVerification = PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
                    break;

                case SIGNATURE:
                    customerVerification = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                    break;

                default:
                    return;
            }

            // Set before step4_signature asks AccessoryPromptHelper.requiresSignature, so the
            // forced value is in place for that check.
            paymentDetails.setCustomerVerificationDetailed(customerVerification);
        }


    }

    /**
     * updateInternalWorkflowState also compares this value before and after each state change to
     * decide whether to post an event.
     */
    @Override
    public boolean canBeAborted() {
        // aborts are only possible during PREPAYMENT!
        return getState() == PaymentWorkflowState.PREPAYMENT;
    }

    /**
     * Modules get the action before the fragment does; with no fragment running, the action
     * reaches only the modules.
     */
    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
        internalDistributeToModules(action, actionResponse);

        if (workflowFragment != null) {
            workflowFragment.handleAction(action, actionResponse);
        }
    }

    /**
     * Returns an empty string when the accessory requires amount confirmation; otherwise formats
     * amount and currency for the workflow's locale.
     */
    protected String createAmountString() {
        if(transaction.getAccessory().amountConfirmationRequired()) {
            return "";
        } else {
            CurrencyWrapper wrapper = new CurrencyWrapper(transaction.getCurrency(), locale);
            return wrapper.formatAmountAndCurrency(transaction.getAmount());
        }
    }

    /**
     * Marks the transaction AWAITING_COMPLETION, then shows the completed-with-status prompt. The
     * listener's success callback fires with a null result whether the display succeeds or fails,
     * so a display error never stops the caller's next step.
     */
    protected void displayCompletedWithStatus(final GenericOperationSuccessListener<Accessory, Void> listener) {
        transaction.propagateStateChange(AWAITING_COMPLETION);
        AccessoryPromptHelper.displayTransactionStatus(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                listener.onOperationSuccess(accessory, null);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }

    /**
     * Keeps an existing ERROR code and otherwise sets ERROR_TERMINAL_ERROR, then runs the error
     * fragment. Both outcomes report failure: on fragment failure, the new error replaces the
     * stored one first.
     */
    protected void errorTransaction() {
        if(transaction.getStatus() != ERROR) {
            transaction.setStatus(ERROR);
            transaction.getStatusDetails().setCode(ERROR_TERMINAL_ERROR);
        }
        workflowFragment = new ErrorFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                // Errors that ErrorClassifier treats as server failures change the status from
                // ERROR to INCONCLUSIVE.
                if(ErrorClassifier.isServerFailure(error)) {
                    transaction.setStatus(INCONCLUSIVE);
                }
                transaction.setError(error);
                returnFailure(transaction.getError());
            }

            @Override
            public void success() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.start();
    }

    /**
     * Sets status and code first, so the no-argument errorTransaction sees ERROR and keeps
     * errorCode.
     */
    protected void errorTransaction(TransactionStatusDetailsCodes errorCode, MposError error) {
        transaction.setStatus(ERROR);
        transaction.getStatusDetails().setCode(errorCode);
        transaction.setError(error);
        errorTransaction();
    }

    /**
     * Only CARD_NOT_SUPPORTED maps to CARD_NO_MATCHING_APPLICATION; every other EMV error type,
     * listed or not, yields CARD_ERROR.
     */
    protected PaymentDetailsFallbackReason fallbackReasonForEmvError(EmvErrorType errorType) {
        switch (errorType) {
            case CARD_NOT_SUPPORTED:
                return PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION;
            case UNKNOWN:
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
            case CARD_NOT_RESPONDING:
            case CARD_ICC_ERROR:
               return PaymentDetailsFallbackReason.CARD_ERROR;
            default:
               return PaymentDetailsFallbackReason.CARD_ERROR;
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Locale getLocale() {
        return locale;
    }

    protected FragmentFactory getFragmentFactory() {
        return fragmentFactory;
    }

    public PaymentWorkflowState getState() {
        return state;
    }

    /**
     * Maps server error types to details codes; SERVER_INVALID_RESPONSE and SERVER_ERROR share one
     * code, and any other type keeps the transaction's current code. For example, SERVER_TIMEOUT
     * gives ERROR_SERVER_TIMEOUT, while ACCESSORY_ERROR returns whatever code is already set.
     */
    protected TransactionStatusDetailsCodes getStatusDetailsCodeForServerError(MposError error, Transaction transaction) {
        switch (error.getErrorType()) {
            case SERVER_UNAVAILABLE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;

            case SERVER_AUTHENTICATION_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;

            case SERVER_PINNING_WITH_REMOTE_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;

            case SERVER_TIMEOUT:
                return TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;

            case SERVER_INVALID_RESPONSE:
            case SERVER_ERROR:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;

            case SERVER_OFFLINE_BATCH_MALFORMED:
                return TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW;

            default:
                return transaction.getStatusDetails().getCode();
        }
    }

    public TransactionOperations getTransactionProcessor() {
        return transactionProcessor;
    }

    /**
     * Records on the payment details whether magstripe fallback applies and why, then reports the
     * resolution through returnFallback. ALLOWED sets fallback true with the reason from
     * fallbackReasonForEmvError and MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR. Any other
     * status clears fallback, sets reason UNKNOWN and reports CARD_NOT_SUPPORTED.
     */
    protected void handleEmvError(
            EmvErrorType errorType, FallbackStatus fallbackStatus) {
        CardResolutionState resolution;
        if(fallbackStatus == FallbackStatus.ALLOWED) {
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallback(true);

            PaymentDetailsFallbackReason fallbackReason = fallbackReasonForEmvError(errorType);
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallbackReason(fallbackReason);

            resolution = CardResolutionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
        } else {
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);

            resolution = CardResolutionState.CARD_NOT_SUPPORTED;
        }

        returnFallback(resolution);
    }

    /**
     * Sets ERROR with ERROR_TERMINAL_ERROR whatever the previous status was, then runs the
     * awaiting-completion fragment. Whichever way that fragment ends, the listener gets an
     * ACCESSORY_ERROR failure.
     */
    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
        Log.d(TAG, "aborting because of disconnect");
        transaction.setStatus(ERROR);
        transaction.getStatusDetails().setCode(ERROR_TERMINAL_ERROR);
        
        workflowFragment = new AwaitingCompletionFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        workflowFragment.start();
    }

    /**
     * Integrator aborts always start on the device; the gateway step follows from there.
     */
    public void internalAbortTransactionTriggeredByIntegrator() {
        internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    /**
     * Marks the transaction ABORTED with ABORTED_MERCHANT_ABORTED and runs the gateway abort. On
     * success the transaction listener gets TRANSACTION_ABORTED before the abort listener gets
     * success. On failure the transaction goes through errorTransaction and the abort listener
     * gets the error.
     */
    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d(TAG, "aborting at gateway");
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(ABORTED_MERCHANT_ABORTED);
        
        workflowFragment = new AbortFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction();
                returnAbortFailure(error);
            }

            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }
        });
        workflowFragment.start();
    }

    /**
     * Cancels card processing on the accessory, then continues to the gateway abort whether that
     * cancel succeeded or failed.
     */
    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d(TAG, "aborting on device");
        workflowFragment = new CardProcessingAbortFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }

            @Override
            public void success() {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }
        });
        workflowFragment.start();
    }

    /**
     * Entry point of the concrete workflow, run on a background task by start; an exception thrown
     * here becomes a transaction failure.
     */
    protected abstract void internalStart();

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
        transactionListener.onTransactionActionRequired(transaction, action, actionSupport);
    }

    protected void returnAbortFailure(MposError error) {
        if(abortListener != null) {
            abortListener.failure(error);
        }
    }

    protected void returnAbortSuccess() {
        if(abortListener != null) {
            abortListener.success();
        }
    }

    protected void returnAlternativeCardPresented(PaymentDetails paymentDetails) {
        if(transactionListener != null) {
            transactionListener.onTransactionAlternativeCardPresented(paymentDetails);
        }
    }

    /**
     * Resets the accessory modules before notifying, even when no listener is set.
     */
    protected void returnFailure(MposError error) {
        transaction.getAccessory().resetModules();
        if(transactionListener != null) {
            transactionListener.onTransactionFailure(transaction, error);
        }
    }

    protected void returnFallback(CardResolutionState resolution) {
        if(transactionListener != null) {
            transactionListener.onTransactionFallback(transaction, resolution);
        }
    }

    protected void returnStartOver() {
        if(transactionListener != null) {
            transactionListener.onTransactionStartOver(transaction);
        }
    }

    /**
     * Resets the accessory modules before reporting approval, even when no listener is set.
     */
    protected void returnSuccess() {
        transaction.getAccessory().resetModules();
        if(transactionListener != null) {
            transactionListener.onTransactionApproved(transaction);
        }
    }

    /**
     * Stores the listener, then runs internalStart through Task.callInBackground so the caller is
     * not blocked. The continuation turns a cancelled or faulted task into returnFailure.
     */
    @Override
    public void start(TransactionWorkflowListener listener) {
        transactionListener = listener;

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                internalStart();
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    try {
                        // If building or reporting the failure itself throws, the task's original
                        // error is handed to ConcurrentHelper to be thrown on the main thread.
                        returnFailure(new DefaultMposError(task.getError()));
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(task.getError());
                    }
                }

                return null;
            }
        });
    }

    /**
     * Runs the DCC request fragment with a new IssuerCurrencyResolver and passes its aborted and
     * success callbacks unchanged to the caller's listener.
     */
    protected void startDccWorkflow(final AbortableSuccessListener listener) {
        Log.t(TAG, "start dcc workflow");

        workflowFragment = new RequestDccPaymentState(transaction, transactionProcessor, new AbortableSuccessListener() {
            @Override
            public void aborted() {
                listener.aborted();
            }

            @Override
            public void success() {
                listener.success();
            }
        }, new IssuerCurrencyResolver());
        workflowFragment.start();
    }

    /**
     * Enters IN_PAYMENT, which ends abortability and posts a state-changed event when coming from
     * PREPAYMENT, then runs the primary workflow. Approved, pending and declined results continue
     * on the accessory with approvedOnline true, unableToGoOnline continues with false, and a
     * failure records the error before continuing.
     */
    protected void step3_1_execute() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = workflowFragmentFactory.createPrimaryWorkflow(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void pending() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void decline() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void failure(MposError error) {
                step3_2_executeOnAccessory(error);
            }

            @Override
            public void replaced(DefaultTransaction originalTransaction, DefaultTransaction replacementTransaction) {
            }

            @Override
            public void unableToGoOnline(MposError error) {
                step3_2_executeOnAccessory(false);
            }
        });
        workflowFragment.start();
    }

    /**
     * Records ERROR and the error on the transaction, then continues on the accessory with
     * approvedOnline false.
     */
    protected void step3_2_executeOnAccessory(MposError e) {
        transaction.setStatus(ERROR);
        transaction.setError(e);
        step3_2_executeOnAccessory(false);
    }

    /**
     * approvedOnline is true for the approved, pending and decline results from step3_1_execute,
     * and its inverse is stored as unableToGoOnline. A fragment failure becomes errorTransaction
     * with ERROR_TERMINAL_ERROR.
     */
    protected void step3_2_executeOnAccessory(boolean approvedOnline) {
        // update unableToGoOnline
        transaction.setUnableToGoOnline(!approvedOnline);

        workflowFragment = new UnableToGoOnlineFragment(transaction, this, approvedOnline, new DefaultPaymentListener() {

            @Override
            public void failure(MposError error) {
                errorTransaction(ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void success() {
                // ignore
            }
        });
        workflowFragment.start();
    }

    /**
     * Applies the server CVM rule first, then asks for signature verification only when required.
     * A verified signature continues to identification, a rejected one aborts with
     * ABORTED_MERCHANT_ABORTED, and a fragment failure voids the transaction.
     */
    protected void step4_signature() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        applyServerBasedCvmRequirement();

        if (AccessoryPromptHelper.requiresSignature(transaction)) {
            workflowFragment = new SignatureVerificationFragment(transaction, this, new BooleanSuccessListener() {
                @Override
                public void success(boolean verified) {
                    if(verified) {
                        Log.d(TAG, "signature verified, we continue now");
                        step5_identification();
                    } else {
                        Log.d(TAG, "signature was NOT verified, aborting now");
                        // Set before abortTransaction because the abort fragment's success path
                        // reports transaction.getError() to the listener.
                        transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                        abortTransaction(ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new DefaultPaymentListener() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.start();
        } else {
            step5_identification();
        }
    }

    /**
     * Runs the secondary workflow: approval ends in returnSuccess, decline reports the stored
     * error, and failure becomes an error whose details code comes from
     * getStatusDetailsCodeForServerError.
     */
    protected void step6_finalize() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        workflowFragment = workflowFragmentFactory.createSecondaryWorkflow(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }
            
            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.start();
    }

    /**
     * Posts TransactionStateChangedBusEvent only when abortability changes. For example,
     * PREPAYMENT to IN_PAYMENT changes canBeAborted from true to false and posts, while IN_PAYMENT
     * to POST_PAYMENT stays false and posts nothing.
     */
    public void updateInternalWorkflowState(PaymentWorkflowState newState) {
        boolean wasAbortable = canBeAborted();
        this.state = newState;
        
        if(wasAbortable != canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), canBeAborted()));
        }
    }

    /**
     * Sets the transaction state before the workflow state, so any event posted carries the new
     * transaction state.
     */
    public void updateInternalWorkflowState(PaymentWorkflowState newState, TransactionState newTransactionState) {
        transaction.setState(newTransactionState);
        updateInternalWorkflowState(newState);
    }

    /**
     * Keeps an existing DECLINED code and otherwise sets DECLINED_CARD_OR_TERMINAL_DECLINED, then
     * runs the void fragment. Decline reports the stored error, and failure becomes an error with
     * a code from getStatusDetailsCodeForServerError.
     */
    protected void voidTransaction() {
        if(transaction.getStatus() != DECLINED) {
            transaction.setStatus(DECLINED);
            transaction.getStatusDetails().setCode(DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        workflowFragment = getFragmentFactory().createVoidFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.start();
    }

    /**
     * Setting DECLINED first makes voidTransaction keep detailsCode instead of the default
     * declined code.
     */
    protected void voidTransaction(TransactionStatusDetailsCodes detailsCode) {
        transaction.setStatus(DECLINED);
        transaction.getStatusDetails().setCode(detailsCode);
        voidTransaction();
    }

}
