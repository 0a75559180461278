/*
 * Runs card detection on the transaction's payment accessory and turns what it reads into payment
 * details. startCardDetection switches on the inherited resolutionState, filters the requested
 * interfaces through the configured processing options and shows a prompt with the amount. After
 * that prompt it either waits for a card to be removed or goes straight to detectCard. The
 * detection listener then chooses the next step: build chip or magstripe details, move to
 * magstripe fallback, hand off to contactless, or prompt again and loop. The
 * contactlessUpgradeAllowed flag and resolutionState are shared across these callbacks. A profiler
 * measurement starts with each detection run and ends in onPaymentDetailsReceived,
 * onDetectionCancelled or returnFailure.
 */
package io.mpos.resolvecard;

import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.processing.support.ActiveInterfaces;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;

import java.util.EnumSet;
import java.util.Locale;

public class DefaultResolveCardWorkflow extends ResolveCardWorkflow {

    /**
     * Reset to false on every startCardDetection and set true only in
     * WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE. It is passed to detectCardOnInterface and picks
     * the prompt text. It also decides whether a USER_OPTED_OUT cancel moves on to the contactless
     * step.
     */
    private boolean contactlessUpgradeAllowed;
    /**
     * Shared profiler used to time the TRANSACTION_PROCESSING_DETECTING_CARD category from start
     * of detection to its end.
     */
    private Profiler profiler = Profiler.getInstance();

    public DefaultResolveCardWorkflow(TransactionOperations transactionOperations, Configuration configuration,
                                      Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    /**
     * Checks magstripe and chip first, so NFC alone never changes the result. For example, {NFC}
     * gives NONE, {MAGSTRIPE, ICC, NFC} with the flag false gives INSERT_OR_SWIPE_CARD, and {ICC,
     * NFC} gives INSERT_CARD. The upgrade flag matters only when both magstripe and chip are
     * present.
     */
    private LocalizationPrompt getPromptForInterfaces(
            final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces,
            final boolean contactlessUpgradeAllowed) {
        if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)
                && activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
            if (contactlessUpgradeAllowed) {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC;
            } else {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD;
            }
        } else {
            if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)) {
                return LocalizationPrompt.SWIPE_CARD;
            } else if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
                return LocalizationPrompt.INSERT_CARD;
            } else {
                return LocalizationPrompt.NONE;
            }
        }
    }

    /**
     * Builds fresh details for a swiped card. The source is MAGNETIC_STRIPE_FALLBACK only while
     * resolutionState is MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR. Every other state,
     * including the fallback state without an indicator, gives plain MAGNETIC_STRIPE.
     */
    private void handleMagstripeCard(final MagstripeInformation magstripeInformation) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(resolutionState == CardResolutionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR ?
                PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK : PaymentDetailsSource.MAGNETIC_STRIPE);

        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
        // The scheme is derived from the masked account number on the track data and stored on the
        // details before the wrapper reads it back.
        paymentDetails
                .setScheme(CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true));
        // The scheme name depends on the scheme set just above, so these two steps must keep this
        // order.
        paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer
                .schemeNameForScheme(paymentDetails.getScheme()));

        // Lets the reader return to its idle screen once card reading is done, before the details
        // are handed to the base workflow.
        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        onPaymentDetailsReceived(paymentDetails);
    }

    /**
     * Waits until the card leaves the reader, then restarts detection on the same interface set. A
     * removal failure stores the error and ends the transaction in error, while a cancel goes to
     * the shared cancellation handling.
     */
    private void awaitCardRemoval(final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void failure(final PaymentAccessory accessory, final MposError error) {
                transaction.setError(error);
                errorTransaction();
            }

            @Override
            public void cancel(final PaymentAccessory accessory, final AbstractCardProcessingModule.CancelReason reason) {
                DefaultResolveCardWorkflow.this.handleCancellation(reason);
            }

            @Override
            public void success(final PaymentAccessory accessory) {
                detectCard(interfaces);
            }
        });
    }

    /**
     * Shows the given prompt together with the amount string. Once the reader confirms, it either
     * waits for card removal first (awaitRemoval true) or starts detection directly. If the prompt
     * cannot be shown, the transaction ends with that error.
     */
    private void displayCardPromptAndWaitForCardRemovalAfterwards(final boolean awaitRemoval, final LocalizationPrompt promptToShow,
                                                                  final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards");
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    public void handleSuccess(final Accessory objectSucceeded, final LocalizationPrompt promptResult) {
                        if (awaitRemoval) {
                            awaitCardRemoval(interfaces);
                        } else {
                            detectCard(interfaces);
                        }
                    }

                    public void handleFailure(final Accessory objectFailed, MposError error) {
                        transaction.setError(error);
                        errorTransaction();
                    }

                    // The generic listener reports plain objects; these bridges cast them to the
                    // accessory and prompt types that the typed handlers above expect.
                    @Override
                    public void onOperationFailure(Object objectFailed, MposError error) {
                        handleFailure((Accessory) objectFailed, error);
                    }

                    @Override
                    public void onOperationSuccess(Object objectSucceeded, Object promptResult) {
                        handleSuccess((Accessory) objectSucceeded, (LocalizationPrompt) promptResult);
                    }
                }, promptToShow, createAmountString());
    }

    /**
     * Always shows INSERT_CARD and then goes on the same way as
     * displayCardPromptAndWaitForCardRemovalAfterwards. Unlike that method, a prompt failure does
     * not end the transaction.
     */
    private void displayInsertCardPrompt(final boolean awaitRemoval,
                                        final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    public void handleSuccess(final Accessory objectSucceeded, final LocalizationPrompt promptResult) {
                        if (awaitRemoval) {
                            awaitCardRemoval(interfaces);
                        } else {
                            detectCard(interfaces);
                        }
                    }

                    // A failed prompt is ignored and detection starts anyway on the given
                    // interfaces.
                    public void handleFailure(final Accessory objectFailed, MposError error) {
                        detectCard(interfaces);
                    }

                    @Override
                    public void onOperationFailure(Object objectFailed, MposError error) {
                        handleFailure((Accessory) objectFailed, error);
                    }

                    @Override
                    public void onOperationSuccess(Object objectSucceeded, Object promptResult) {
                        handleSuccess((Accessory) objectSucceeded, (LocalizationPrompt) promptResult);
                    }
                }, LocalizationPrompt.INSERT_CARD, createAmountString());
    }


    /**
     * Starts one detection pass with the current contactlessUpgradeAllowed value. All follow-up
     * steps run in the listener callbacks, which may call this method again.
     */
    private void detectCard(final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        PaymentAccessory paymentAccessory = transaction.getAccessory();
        final ProcessingOptionsContainer optionsContainer = getConfiguration().getProcessingOptionsContainer();

        paymentAccessory.getCardProcessingModule().detectCardOnInterface(activeInterfaces, contactlessUpgradeAllowed, new CardProcessingDetectCardListener() {
            @Override
            public void failure(final PaymentAccessory accessory, final MposError error) {
                transaction.setError(error);
                errorTransaction();
            }

            @Override
            public void cancel(final PaymentAccessory accessory, final AbstractCardProcessingModule.CancelReason reason) {
                // An opt-out leads to the contactless step only when the upgrade was offered for
                // this run; otherwise it is only logged and no further step is taken here.
                if (reason == AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT) {
                    if (contactlessUpgradeAllowed) {
                        proceedWith(NextWorkflowStep.CONTACTLESS);
                    } else {
                        Log.d("DefaultResolveCardWorkflow", "got opted out from card processing module without allowing it");
                    }
                } else {
                    // Any other cancel reason is passed to the shared cancellation handling.
                    handleCancellation(reason);
                }
            }

            @Override
            public void success(final PaymentAccessory accessory, final AbstractCardProcessingModule.CardType cardType,
                                final MagstripeInformation magstripeInformation) {
                Log.t("DefaultResolveCardWorkflow", "got detect card feedback=" + cardType);
                // A chip read: the transaction state is moved to AWAITING_CARD_IDENTIFICATION
                // before chip payment details are built.
                if (cardType == AbstractCardProcessingModule.CardType.EMV) {
                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                    handleIccCard();
                } else if (cardType == AbstractCardProcessingModule.CardType.ICC) {
                    resolutionState = CardResolutionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
                    ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
                    ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
                    final LocalizationPrompt lastPrompt = LocalizationPrompt.SWIPE_CARD;
                    final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces =
                            EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE);
                    displayCardPromptAndWaitForCardRemovalAfterwards(true, lastPrompt, interfaces);
                } else if (cardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                    handleMagstripeCard(magstripeInformation);
                } else {
                    EnumSet<AbstractCardProcessingModule.ActiveInterface> supportedActiveInterfaces =
                            ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                    EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                            AbstractCardProcessingModule.ActiveInterface.ICC,
                                            AbstractCardProcessingModule.ActiveInterface.NFC));

                    LocalizationPrompt localizationPrompt = getPromptForInterfaces(supportedActiveInterfaces,
                            contactlessUpgradeAllowed);
                    final boolean awaitRemoval = false;
                    displayCardPromptAndWaitForCardRemovalAfterwards(awaitRemoval, localizationPrompt,
                            supportedActiveInterfaces);
                }
            }
        });
    }

    /**
     * True only when the transaction already holds payment details with source ICC; with no
     * details yet it is false. The result is used as awaitRemoval, so a card read earlier over the
     * chip must be removed before detection restarts.
     */
    private boolean isIccPaymentSource() {
        boolean result = false;
        if (transaction.getPaymentDetails() == null) { // not yet set
            return false;
        } else {
            switch (transaction.getPaymentDetails().getSource()) {
                case ICC: {
                    result = true;
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Chip details carry only their source here; no scheme is set, unlike in the magstripe path.
     */
    private void handleIccCard() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);

        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        onPaymentDetailsReceived(paymentDetails);
    }

    /**
     * Every branch ends in a prompt, which leads on to detection, or in returnFailure. Either way
     * the measurement begun here is later closed by one of the overridden end hooks.
     */
    @Override
    protected void startCardDetection() {
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "detecting card");

        // Cleared first so a value from an earlier run does not carry over; only the upgrade
        // branch below sets it again.
        contactlessUpgradeAllowed = false;

        final ProcessingOptionsContainer optionsContainer = getConfiguration().getProcessingOptionsContainer();
        switch (resolutionState) {
            // Reopens all three interfaces after an unsupported card. The removal wait applies
            // only when the last read was over the chip, so that card has to be pulled out first.
            case CARD_NOT_SUPPORTED: {
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                EnumSet
                                        .of(
                                                AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                                AbstractCardProcessingModule.ActiveInterface.ICC,
                                                AbstractCardProcessingModule.ActiveInterface.NFC));
                // If the processing options allow none of the requested interfaces, the run fails
                // instead of prompting.
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,
                            "No allowed interface found for the transaction execution."));
                } else {
                    displayCardPromptAndWaitForCardRemovalAfterwards(isIccPaymentSource(),
                            LocalizationPrompt.CARD_NOT_SUPPORTED_ICC_MAGSTRIPE, activeInterfaces);
                }
                break;
            }
            // The flag was just cleared, so the prompt never offers NFC here. For example,
            // {MAGSTRIPE, ICC, NFC} gives INSERT_OR_SWIPE_CARD and {MAGSTRIPE} gives SWIPE_CARD.
            case WAITING_FOR_CARD: {
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                EnumSet
                                        .of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                                AbstractCardProcessingModule.ActiveInterface.ICC,
                                                AbstractCardProcessingModule.ActiveInterface.NFC));
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,
                            "No allowed interface found for the transaction execution."));
                } else {
                    LocalizationPrompt localizationPrompt = getPromptForInterfaces(activeInterfaces, contactlessUpgradeAllowed);
                    final boolean awaitRemoval = false;
                    displayCardPromptAndWaitForCardRemovalAfterwards(awaitRemoval, localizationPrompt, activeInterfaces);
                }
                break;
            }
            // Only the chip interface is requested, and the prompt is always INSERT_CARD whatever
            // else the options allow.
            case WAITING_FOR_CARD_ICC_ONLY: {
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                EnumSet
                                        .of(AbstractCardProcessingModule.ActiveInterface.ICC));
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,
                            "No allowed interface found for the transaction execution."));
                } else {
                    LocalizationPrompt localizationPrompt = LocalizationPrompt.INSERT_CARD;
                    final boolean awaitRemoval = false;
                    displayCardPromptAndWaitForCardRemovalAfterwards(awaitRemoval, localizationPrompt, activeInterfaces);
                }
                break;
            }
            // NFC is left out of the requested set; contactless is reached only through the
            // opt-out path. The flag is set after the empty check and before the prompt, so
            // detectCard and the opt-out handling see it as true.
            case WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE: {
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                EnumSet
                                        .of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                                AbstractCardProcessingModule.ActiveInterface.ICC));
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,
                            "No allowed interface found for the transaction execution."));
                } else {
                    contactlessUpgradeAllowed = true;
                    LocalizationPrompt localizationPrompt = LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC;
                    final boolean awaitRemoval = false;
                    displayCardPromptAndWaitForCardRemovalAfterwards(awaitRemoval, localizationPrompt, activeInterfaces);
                }
                break;
            }
            // Goes through displayInsertCardPrompt, so a failed prompt still leads on to chip
            // detection.
            case INSERT_REQUIRED: {
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer,
                                EnumSet
                                        .of(AbstractCardProcessingModule.ActiveInterface.ICC));

                displayInsertCardPrompt(false, activeInterfaces);
                break;
            }
            // Both fallback states ask for a swipe on magstripe only, waiting for removal first if
            // the chip was read before. They differ only later, in the source handleMagstripeCard
            // assigns.
            case MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR:
            case MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR:
                final boolean awaitRemoval = isIccPaymentSource();
                LocalizationPrompt localizationPrompt = LocalizationPrompt.SWIPE_CARD;
                final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                        ActiveInterfaces.filterActiveInterfaces(optionsContainer, EnumSet
                                .of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                displayCardPromptAndWaitForCardRemovalAfterwards(awaitRemoval, localizationPrompt, activeInterfaces);
                break;
        }
    }

    /**
     * Closes the detection measurement with the cancel reason before the base class handles the
     * cancel.
     */
    @Override
    protected void onDetectionCancelled(AbstractCardProcessingModule.CancelReason cancelReason) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "cancel detecting card for reason " + cancelReason.name());
        super.onDetectionCancelled(cancelReason);
    }

    /**
     * Closes the detection measurement on success, before the base class picks the follow-up
     * workflow from the details.
     */
    @Override
    protected void onPaymentDetailsReceived(DefaultPaymentDetails paymentDetails) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "got card information, now starting appropriate workflow");
        super.onPaymentDetailsReceived(paymentDetails);
    }

    /**
     * Left empty; detection in this class runs from startCardDetection.
     */
    @Override
    protected void internalStart() {
    }

    /**
     * Closes the detection measurement with the error text before the base class reports the
     * failure.
     */
    @Override
    protected void returnFailure(MposError error) {
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, error.toString());
        super.returnFailure(error);
    }
}
