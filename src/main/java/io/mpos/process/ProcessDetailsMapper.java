/*
 * Converts the fine-grained "state details" enums for printing, transaction, accessory and card
 * processes into either a coarse state enum or a LocalizationPrompt to show. Each kind of details
 * has a pair of pure static switch methods, one for the state and one for the prompt. The two
 * methods in a pair often group constants differently: several details can share one state but
 * keep distinct prompts. ProcessDetailsTracker uses only the transaction pair, toTransactionPrompt
 * and toTransactionState. No state is kept, so calls can be made in any order. Passing null to any
 * method throws NullPointerException, because Java switches on an enum reference.
 */
package io.mpos.process;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

public class ProcessDetailsMapper {

    /**
     * Printing details to display prompt. INITIALIZED and any constant without a case give NONE,
     * which callers such as the tracker treat as "no text to show".
     */
    public static LocalizationPrompt toPrintingPrompt(PrintingProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case FETCHING_TRANSACTION:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case CONNECTING_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING_PRINTER;
            // Waiting for the printer keeps its own prompt here, while toPrintingState folds it
            // into CONNECTING_TO_PRINTER.
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_PRINTER;
            // Checking the printer state before sending shows the same "sending" text as the send
            // itself, matching the SENDING_TO_PRINTER grouping in toPrintingState.
            case SENDING_CHECKING_PRINTER_STATE:
            case SENDING_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENDING;
            case SENT_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENT;
            case ABORTED:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_ABORTED;
            // The paper and cover failures reach the user as the generic printer-failed prompt, so
            // any more specific message must come from the details value itself and not from this
            // text.
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_FAILED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Transaction details to prompt. The tracker relies on this in three places: to build the
     * failure text, to decide whether updateStateWithPrompt posts anything at all, and to pick the
     * prompt that updateInformation fills with arguments.
     */
    public static LocalizationPrompt toTransactionPrompt(TransactionProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return LocalizationPrompt.PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP;
            case INITIALIZING_TRANSACTION_REGISTERING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_REGISTERING;
            case INITIALIZING_TRANSACTION_QUERYING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            // All three processing sub-states share one generic "processing" text, although
            // toTransactionState also groups approval and PIN waits under PROCESSING.
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
                return LocalizationPrompt.PROCESSING_TRANSACTION;
            case PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL:
                return LocalizationPrompt.WAITING_FOR_PROCESSOR_APPROVAL;
            // NONE here makes ProcessDetailsTracker.updateStateWithPrompt return without changing
            // or posting anything. Text for these two steps therefore has to be supplied through
            // updateStateWithInformation.
            case PROCESSING_WAITING_FOR_PIN:
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                return LocalizationPrompt.NONE;
            // Card removal gets a prompt that takes a status. updateInformation in the tracker can
            // pass arguments into it.
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
            case NOT_REFUNDABLE:
                return LocalizationPrompt.PROVIDER_NOT_REFUNDABLE;
            case APPROVED:
                return LocalizationPrompt.PROVIDER_APPROVED;
            case ACCEPTED:
                return LocalizationPrompt.PROVIDER_ACCEPTED;
            case DECLINED:
                return LocalizationPrompt.PROVIDER_DECLINED;
            case ABORTED:
                return LocalizationPrompt.PROVIDER_ABORTED;
            case FAILED:
                return LocalizationPrompt.PROVIDER_FAILED;
            // Only the prompt pair knows INCONCLUSIVE. toTransactionState has no case for it, so
            // failWithError sets the INCONCLUSIVE state itself instead of deriving it.
            case INCONCLUSIVE:
                return LocalizationPrompt.PROVIDER_INCONCLUSIVE;
            // Any constant without a case shows no text.
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Accessory details to coarse state. A retry still counts as CONNECTING_TO_ACCESSORY, and
     * checking, updating and provisioning all count as UPDATING_ACCESSORY. Any unlisted constant
     * falls back to CREATED, the same as INITIALIZED.
     */
    public static AccessoryProcessDetailsState toAccessoryState(AccessoryProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return AccessoryProcessDetailsState.CREATED;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return AccessoryProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case CHECKING_FOR_UPDATE:
            case UPDATING_ACCESSORY:
            case PROVISIONING_ACCESSORY:
                return AccessoryProcessDetailsState.UPDATING_ACCESSORY;
            case DISCONNECTING_FROM_ACCESSORY:
                return AccessoryProcessDetailsState.DISCONNECTING_FROM_ACCESSORY;
            case COMPLETED:
                return AccessoryProcessDetailsState.COMPLETED;
            case ABORTED:
                return AccessoryProcessDetailsState.ABORTED;
            case FAILED:
                return AccessoryProcessDetailsState.FAILED;
            default:
                return AccessoryProcessDetailsState.CREATED;
        }
    }

    /**
     * Card-reading details to coarse state. The four connecting variants collapse into
     * CONNECTING_TO_ACCESSORY. Any unlisted constant falls back to CREATED.
     */
    public static CardProcessDetailsState toCardState(CardProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return CardProcessDetailsState.CREATED;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return CardProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case WAITING_FOR_CARD_PRESENTATION:
                return CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
            case COMPLETED:
                return CardProcessDetailsState.COMPLETED;
            case FAILED:
                return CardProcessDetailsState.FAILED;
            case ABORTED:
                return CardProcessDetailsState.ABORTED;
            default:
                return CardProcessDetailsState.CREATED;
        }
    }

    /**
     * Accessory details to prompt, grouped differently from toAccessoryState. For example,
     * PROVISIONING_ACCESSORY maps to the UPDATING_ACCESSORY state but shows the
     * checking-for-update text, and UPDATING_ACCESSORY alone shows the updating text.
     */
    public static LocalizationPrompt toAccessoryPrompt(AccessoryProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            // A connection retry shows the waiting-for-reader text rather than the connecting
            // text.
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case CHECKING_FOR_UPDATE:
            case PROVISIONING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case UPDATING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case DISCONNECTING_FROM_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_DISCONNECTING;
            // Terminal outcomes use the generic COMPLETED, ABORTED and FAILED prompts, not the
            // PROVIDER_-prefixed ones used for transactions.
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Card details to prompt. Unlike toCardState, each connecting variant keeps its own text, so a
     * change in details can alter the display while the coarse state stays
     * CONNECTING_TO_ACCESSORY.
     */
    public static LocalizationPrompt toCardPrompt(CardProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            // Waiting for the card shows a swipe prompt with no amount; this mapper has no amount
            // to insert.
            case WAITING_FOR_CARD_PRESENTATION:
                return LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Printing details to coarse state. The grouping matches toPrintingPrompt, except that the
     * wait for the printer joins CONNECTING_TO_PRINTER. Any unlisted constant falls back to
     * CREATED.
     */
    public static PrintingProcessDetailsState toPrintingState(PrintingProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return PrintingProcessDetailsState.CREATED;
            case FETCHING_TRANSACTION:
                return PrintingProcessDetailsState.FETCHING_TRANSACTION;
            case CONNECTING_TO_PRINTER:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                return PrintingProcessDetailsState.CONNECTING_TO_PRINTER;
            case SENDING_CHECKING_PRINTER_STATE:
            case SENDING_TO_PRINTER:
                return PrintingProcessDetailsState.SENDING_TO_PRINTER;
            case SENT_TO_PRINTER:
                return PrintingProcessDetailsState.SENT_TO_PRINTER;
            case ABORTED:
                return PrintingProcessDetailsState.ABORTED;
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED:
                return PrintingProcessDetailsState.FAILED;
            default:
                return PrintingProcessDetailsState.CREATED;
        }
    }

    /**
     * Transaction details to coarse state; the tracker's updateDetailsWith* methods use it to
     * derive the state from the details alone. For example, PROCESSING_WAITING_FOR_PIN gives
     * PROCESSING, while the waits for card presentation and card removal get states of their own.
     */
    public static TransactionProcessDetailsState toTransactionState(TransactionProcessDetailsStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return TransactionProcessDetailsState.CREATED;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return TransactionProcessDetailsState.PREPARING;
            case INITIALIZING_TRANSACTION_REGISTERING:
            case INITIALIZING_TRANSACTION_QUERYING:
                return TransactionProcessDetailsState.INITIALIZING_TRANSACTION;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
            // Waiting for approval or a PIN stays inside PROCESSING, so listeners that watch only
            // the state see no change between these steps.
            case PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL:
            case PROCESSING_WAITING_FOR_PIN:
                return TransactionProcessDetailsState.PROCESSING;
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
            case NOT_REFUNDABLE:
                return TransactionProcessDetailsState.NOT_REFUNDABLE;
            case APPROVED:
                return TransactionProcessDetailsState.APPROVED;
            case ACCEPTED:
                return TransactionProcessDetailsState.ACCEPTED;
            case DECLINED:
                return TransactionProcessDetailsState.DECLINED;
            case ABORTED:
                return TransactionProcessDetailsState.ABORTED;
            case FAILED:
                return TransactionProcessDetailsState.FAILED;
            // The default is PROCESSING, not CREATED as in the other state mappers. This covers
            // INCONCLUSIVE and any other constant without a case.
            default:
                return TransactionProcessDetailsState.PROCESSING;
        }
    }

}
