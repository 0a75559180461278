/*
 * Drives a contactless card transaction on a Miura accessory and decides whether the tapped card,
 * or a card that was swiped or inserted instead, goes on to be processed. start sends a card
 * status command and then runs the base chain start; handleResponse then routes each incoming
 * message by its type. The activeTechnology state is shared by every handler method. The first NFC
 * result (online authorisation, approval or decline) locks it to NFC, while a card status change
 * or an "other interface used" failure moves it towards the alternative card. An alternative card
 * is reported only after both of those messages have arrived, in either order.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.MiuraStartTransactionCallback;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.CardStatusCommand;
import io.mpos.accessories.miura.messages.apdu.TransactionMode2;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionApproved;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionDeclined;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionOnlineAuthorisation;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.tlv.ContactlessTransactionTypeTlv;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CardType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.EmvErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.FallbackStatus;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.EnumSet;

public final class NfcTransactionHandler extends MiuraTransactionChainHandler {
    /**
     * Interfaces enabled for this transaction; a card status change for a magstripe or ICC
     * interface not in this set is not treated as an alternative card.
     */
    private EnumSet activeInterfaces;

    /**
     * Which technology has claimed the transaction. It starts at UNKNOWN, becomes NFC on the first
     * NFC result, or moves into one of the two ALTERNATIVE_CARD states. Once it is NFC, no path in
     * this class changes it again.
     */
    private NfcTxState activeTechnology;

    /**
     * Guards processIccData so the payment details source is written only on the first call.
     */
    private boolean sourceSet = false;
    /**
     * Card type and magstripe data from the latest accepted card status change, read back when the
     * matching failure arrives after it. The magstripe data is null for ICC and EMV cards.
     */
    private AbstractCardProcessingModule.CardType cardType;
    private MagstripeInformation parkedMagstripeInformation;

    /**
     * The state starts at UNKNOWN, so whichever message arrives first decides the path. The base
     * chain is given no chain listener.
     */
    public NfcTransactionHandler(MiuraPaymentAccessory accessory, DefaultTransaction transaction, EnumSet activeInterfaces, MiuraStartTransactionCallback callback) {
        super(accessory, null, transaction, callback);
        this.activeTechnology = NfcTxState.UNKNOWN;
        this.activeInterfaces = activeInterfaces;
    }

    /**
     * Single reporting point for an alternative card, reached from both arrival orders. Nothing
     * happens if no transaction listener is set.
     */
    private void notifyCardDetected(AbstractCardProcessingModule.CardType type, MagstripeInformation information) {
        if(this.transactionListener != null) {
            this.transactionListener.alternativeCardRequested(this, this.transaction, type, information);
        }

    }

    /**
     * Maps a failure reason to a cancel, a fallback or an accessory error. Once the state is
     * ALTERNATIVE_CARD, every further failure is dropped, so no cancel or fallback follows the
     * card that was already reported.
     */
    @Override
    protected final void handleTransactionFailed(MiuraResponseTransactionFailed failed) {
        if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD) {
            return;
        }

        switch(failed.getFailureReason()) {
            case NFCTimedOut:
                this.step = ChainConstants.TIMED_OUT;
                this.cancelReason = AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT;
                this.notifyCanceled();
                return;
            case UserCanceled:
                this.step = ChainConstants.CANCELED;
                this.cancelReason = AbstractCardProcessingModule.CancelReason.USER_CANCELED;
                this.notifyCanceled();
                return;
            case NFCOtherInterfaceMagstripeUsed:
            case NFCOtherInterfaceIccUsed:
                // First of the two messages: only the state is recorded, and the report waits for
                // the card status change.
                if(this.activeTechnology == NfcTxState.UNKNOWN) {
                    this.activeTechnology = NfcTxState.ALTERNATIVE_CARD;
                    return;
                }

                // When the card status came first, the card was parked until this message;
                // report it now, using the card type and magstripe data stored at that time.
                if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
                    // cardType and the magstripe data are stored whenever a swipe or insert is seen.
                    this.notifyCardDetected(cardType, parkedMagstripeInformation);
                }

                return;
            // All four fallback reasons set step FALLBACK and allow fallback; they differ only in
            // the EMV error type passed on. Here it is a switch to ICC only; restart and generic
            // NFC errors give CARD_NOT_SUPPORTED; the ICC-or-MSR reason asks for either interface.
            case NFCFallbackToICCOnly:
                this.step = ChainConstants.FALLBACK;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED;
                this.notifyFallback();
                return;
            case NFCRestartNFC:
                this.step = ChainConstants.FALLBACK;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                this.notifyFallback();
                return;
            case NFCFallbackToICCorMSR:
                this.step = ChainConstants.FALLBACK;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;

                this.notifyFallback();
                return;
            case NFCError:
                this.step = ChainConstants.FALLBACK;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;
                this.notifyFallback();
                return;
            // Any reason not listed above ends the chain as FAILED with an accessory error.
            default:
                this.step = ChainConstants.FAILED;
                this.notifyAccessoryError();
        }
    }

    /**
     * The base class processes the data first. The scheme is then recomputed on every call from
     * the AID, the masked account number and the masked track 2.
     */
    @Override
    protected final void processIccData(ArrayList iccData) {
        super.processIccData(iccData);

        IccInformation iccInformation = MiuraPaymentAccessory.extractIccInformationFromIccData(iccData);

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());
        paymentDetailsIccWrapper.getApplicationIdentifier();

        DefaultPaymentDetails details = (DefaultPaymentDetails)this.transaction.getPaymentDetails();

        // the source is taken only once, from the contactless transaction type tag
        if(!sourceSet) {
            PaymentDetailsSource defaultSource = PaymentDetailsSource.UNKNOWN;
            // The tag number is turned into its stripped byte form to search the ICC data. If the
            // tag is missing, the source stays UNKNOWN.
            PrimitiveTlv transactionTypeTag = TLVHelper.findFirstPrimitiveItemInArray(ByteHelper.intToStrippedByteArray(ContactlessTransactionTypeTlv.tagNumber), iccData);
            details.setSource(transactionTypeTag != null?ContactlessTransactionTypeTlv.fromTlv(transactionTypeTag).getSource():defaultSource);
            sourceSet = true;
        }
        details.setScheme(CardHelper.schemeForAid(paymentDetailsIccWrapper.getApplicationIdentifier(), iccInformation.getMaskedAccountNumber(), iccInformation.getMaskedTrack2()));
    }

    /**
     * These six response types are routed to this handler; any other message never reaches
     * handleResponse.
     */
    @Override
    public final Class[] getHandledClasses() {
        ArrayList classes = new ArrayList();
        classes.add(MiuraResponseTransactionOnlineAuthorisation.class);
        classes.add(MiuraResponseTransactionDeclined.class);
        classes.add(MiuraResponseTransactionFailed.class);
        classes.add(MiuraResponseTransactionApproved.class);
        classes.add(MiuraUnsolicitedCardStatusChanged.class);
        classes.add(MiuraResponseAbort.class);
        return (Class[])classes.toArray(new Class[] {});
    }

    @Override
    public final void start() {
        // The card status command is framed and sent before super.start() runs, so it goes out
        // ahead of anything the base start sends.
        CardStatusCommand NFC_PREAMBLE = new CardStatusCommand((byte) 29);
        FramedCommand NFC_PREAMBLE_response = NFC_PREAMBLE.toFrames();
        accessory.sendData(NFC_PREAMBLE_response.serialize());
        super.start();
    }

    @Override
    public final void handleResponse(MiuraResponse response) {
        new StringBuilder("handling: status=").append(this.state).append(" class=").append(response.getClass()).append(" message=").append(response);
        if(response instanceof MiuraResponseTransactionOnlineAuthorisation) {
            this.handleArqcData(((MiuraResponseTransactionOnlineAuthorisation)response).getItems());
        } else if(response instanceof MiuraUnsolicitedCardStatusChanged) {
            MiuraUnsolicitedCardStatusChanged statusChanged = (MiuraUnsolicitedCardStatusChanged)response;
            // Card status changes are ignored once NFC has claimed the transaction.
            if(this.activeTechnology != NfcTxState.NFC) {
                // A status change that did not succeed fails the transaction with an accessory
                // error and stores nothing.
                if(!this.isSuccess(statusChanged)) {
                    Log.e("MiuraNFCTxHandler", "SwipeCard received illegal message");
                    this.transactionListener.transactionFailed(this, this.transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                    return;
                }

                MagstripeInformation magstripeInformation = null;
                CardType detectedType = CardType.UNKNOWN;
                // A swipe while magstripe is disabled drops the whole message silently; an insert
                // in the same message is then not examined.
                if(statusChanged.getMagstripeDetected()) {
                    if(!this.activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
                        return;
                    }

                    detectedType = CardType.MAGSTRIPE;
                }

                // Checked after magstripe, so when both are flagged an accepted insert overrides
                // the swipe type. An insert while ICC is disabled raises INTERFACE_DISABLED with
                // fallback allowed.
                if(statusChanged.getIccInserted()) {
                    if(!this.activeInterfaces.contains(ActiveInterface.ICC)) {
                        this.transactionListener.emvErrorOccurred(this, this.transaction, EmvErrorType.INTERFACE_DISABLED, FallbackStatus.ALLOWED);
                        return;
                    }

                    detectedType = statusChanged.getNfcDetected()?CardType.EMV:CardType.ICC;
                }

                // A status change that shows neither a swipe nor an insert changes no state and
                // stores nothing.
                if(detectedType != CardType.UNKNOWN) {
                    new StringBuilder("active technology=").append(this.activeTechnology);
                    // Card status arriving first: the card is parked until the "other interface
                    // used" failure reports it.
                    if(this.activeTechnology == NfcTxState.UNKNOWN) {
                        this.activeTechnology = NfcTxState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED;
                    }

                    if(detectedType == CardType.MAGSTRIPE) {
                        magstripeInformation = new MagstripeInformation(statusChanged.getPan());
                        magstripeInformation.setRawTrack2(statusChanged.getCardData());
                        magstripeInformation.setUnencryptedTrack3(statusChanged.getTrack3Data());
                        magstripeInformation.setSredData(statusChanged.getSredData());
                        magstripeInformation.setSredKSN(statusChanged.getSredKsn());
                        magstripeInformation.toString();
                    }

                    // Stored so a later "other interface used" failure can report this card.
                    this.cardType = detectedType;
                    this.parkedMagstripeInformation = magstripeInformation;

                    // The failure already arrived, so this status change completes the pair and
                    // the card is reported at once.
                    if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD) {
                        this.notifyCardDetected(detectedType, magstripeInformation);
                    }
                }
            }
        } else if(response instanceof MiuraResponseTransactionApproved) {
            this.handleTcData(((MiuraResponseTransactionApproved)response).getItems());
        } else if(response instanceof MiuraResponseTransactionDeclined) {
            this.handleAacData(((MiuraResponseTransactionDeclined)response).getItems());
        } else {
            // An abort response is handled only while the chain waits for one; in any other state
            // it is ignored.
            if(this.state == ChainState.AWAITING_TRANSACTION_ABORT && response instanceof MiuraResponseAbort) {
                this.handleAbort();
                return;
            }

            // Only an unsuccessful failure response reaches the failure mapping; other messages
            // fall through with no action.
            if(!this.isSuccess(response) && response instanceof MiuraResponseTransactionFailed) {
                this.handleTransactionFailed((MiuraResponseTransactionFailed)response);
                return;
            }

        }
    }

    /**
     * An NFC result is dropped while an alternative card is pending or reported. Otherwise it
     * locks the state to NFC and the base class handles it; this stops a later card status change
     * from taking over.
     */
    @Override
    protected final void handleArqcData(ArrayList data) {
        if(this.activeTechnology != NfcTxState.ALTERNATIVE_CARD) {
            if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
                return;
            }

            this.activeTechnology = NfcTxState.NFC;
            super.handleArqcData(data);
        }

    }

    /**
     * Same gating as handleArqcData, applied to the approval data.
     */
    @Override
    protected final void handleTcData(ArrayList data) {
        if(this.activeTechnology != NfcTxState.ALTERNATIVE_CARD) {
            if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
                return;
            }

            this.activeTechnology = NfcTxState.NFC;
            super.handleTcData(data);
        }

    }

    /**
     * Same gating as handleArqcData, applied to the decline data.
     */
    @Override
    protected final void handleAacData(ArrayList data) {
        if(this.activeTechnology != NfcTxState.ALTERNATIVE_CARD) {
            if(this.activeTechnology == NfcTxState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
                return;
            }

            this.activeTechnology = NfcTxState.NFC;
            super.handleAacData(data);
        }
    }

    /**
     * Transaction mode code that the base chain uses for this handler.
     */
    @Override
    protected final int getTransactionTypeCode() {
        return TransactionMode2.NFC;
    }
}
