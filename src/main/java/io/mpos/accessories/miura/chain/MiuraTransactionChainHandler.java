/*
 * Abstract base for card transaction steps. start sends a PaymentCommand built from the
 * transaction's amount, currency, type and mode. The accessory's replies are then fed into
 * handleArqcData, handleTcData, handleAacData and handleTransactionFailed. Each of the three data
 * handlers runs once per instance, guarded by its own flag, writes the parsed ICC data into the
 * transaction's payment details and then makes one transactionListener callback.
 * handleTransactionFailed records an outcome in the inherited step and reason fields and sends an
 * abort request. handleAbort later turns that recorded step into a cancel, EMV error, accessory
 * error or restart.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.listeners.MiuraStartTransactionCallback;
import io.mpos.accessories.miura.messages.FramedCommand;
import io.mpos.accessories.miura.messages.apdu.PaymentCommand;
import io.mpos.accessories.miura.messages.apdu.TransactionAbortRequest;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.EmvHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagIssuerCodeTableIndex;
import io.mpos.specs.emv.TagPreferredApplicationNameISOLatin1;
import io.mpos.specs.emv.TagTransactionType;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.util.ArrayList;
import java.util.Date;

public abstract class MiuraTransactionChainHandler extends AbstractChainHandler {
    /**
     * Receives all transaction outcome callbacks; every use is null-checked, so it may be null.
     */
    final MiuraStartTransactionCallback transactionListener;
    /**
     * Only read in this class, by handleAacData, where true makes an AAC be reported as ARQC data
     * through transactionIdentified.
     */
    boolean arqcReceived;
    /**
     * Not final: setTransaction can replace it, and every later step reads the replacement.
     */
    DefaultTransaction transaction;
    /**
     * These three flags make their handler methods run once; none is reset here, so they stay set
     * even when handleAbort restarts the transaction.
     */
    private boolean aacHandled;
    private boolean arqcHandled;
    private boolean tcHandled;

    public MiuraTransactionChainHandler(final MiuraPaymentAccessory paymentAccessory,
                                        final ChainHandlerListener listener,
                                        final DefaultTransaction transaction,
                                        final MiuraStartTransactionCallback transactionListener) {
        // The listener argument is not passed to the superclass, so chainListener stays as the
        // superclass leaves it.
        super(paymentAccessory, null);
        this.transaction = transaction;
        this.transactionListener = transactionListener;
    }

    /**
     * For a REFUND transaction, each element of params equal to the first transaction-type tag is
     * replaced in place with TagTransactionType.create("20"). The lookup uses a copy stripped of
     * class 0x03 tags. Nothing changes when no such tag is found or the type is not REFUND.
     */
    private void applyRefundTypeTag(final TlvObject[] params) {
        final TlvObject[] tlvs = TLVHelper.stripAllTagsWithClass(params, (byte) 0x03);
        TLVHelper.serializeFlatTlvObjects(tlvs);
        final PrimitiveTlv transactionTypeTag = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionType.TAG_BYTES, tlvs);
        if (transactionTypeTag != null) {
            if (TransactionType.REFUND.equals(this.transaction.getType())) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i].equals(transactionTypeTag)) {
                        params[i] = TagTransactionType.create("20");
                    }
                }
            }
        }
    }

    /**
     * Used by start and by handleAbort on RESTART, so the current transaction, amount and time are
     * read anew on every send.
     */
    private void sendTransactionStart() {
        final Currency txCcy = this.transaction.getCurrency();
        final CurrencyWrapper wrapper = new CurrencyWrapper(txCcy, this.listener.getLocale());
        // The amount is formatted together with its currency for the listener's locale, while the
        // ISO number and exponent go in as plain decimal strings; for example, an exponent of 2
        // becomes "2".
        final String amountStr = wrapper.formatAmountAndCurrency(this.transaction.getAmount());
        final String currencyIsoNum = String.format("%d", wrapper.getIsoNumber());
        final String digits = String.format("%d", wrapper.getExponent());

        final boolean refund = this.transaction.getType().isRefund();

        // Both flags are fixed to true for every payment command built here.
        final boolean tipsAllowed = true;
        final boolean forceOnline = true;

        final Date currentTime = new Date();
        // Supplied by the concrete subclass through getTransactionTypeCode.
        final int transactionType = this.getTransactionTypeCode();
        // Only TransactionMode.OFFLINE sets this; any other mode sends false.
        final boolean offline = this.transaction.getMode() == TransactionMode.OFFLINE;

        final PaymentCommand command = new PaymentCommand(amountStr, refund, currencyIsoNum, digits, currentTime,
                forceOnline, tipsAllowed, null, transactionType, offline);
        final FramedCommand frames = command.toFrames();
        this.listener.sendData(frames.serialize());
    }

    /**
     * Maps the failure reason onto step plus either cancelReason or emvErrorType with
     * fallbackStatus, then sends an abort. Nothing is reported to transactionListener here; the
     * stored values are what handleAbort reports later.
     */
    protected void handleTransactionFailed(final MiuraResponseTransactionFailed message) {
        // find out which error it is
        switch (message.getFailureReason()) {
            case NoSmartCard: {
                this.step = ChainConstants.CANCELED;
                this.cancelReason = AbstractCardProcessingModule.CancelReason.CARD_REMOVED;
                break;
            }
            case UserCanceled: {
                this.step = ChainConstants.CANCELED;
                this.cancelReason = AbstractCardProcessingModule.CancelReason.USER_CANCELED;
                break;
            }
            // Unsupported cards and ICC read errors allow fallback, while a non-responding card
            // below does not.
            case UnsupportedCard: {
                this.step = ChainConstants.EMV_ERROR;
                this.emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                break;
            }
            case ICCReadError: {
                this.step = ChainConstants.EMV_ERROR;
                this.emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_ICC_ERROR;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                break;
            }
            case InvalidCardOrNoCardResponse: {
                this.step = ChainConstants.EMV_ERROR;
                this.emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_RESPONDING;
                this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.NOT_ALLOWED;
                break;
            }
            // Any other reason leaves cancelReason, emvErrorType and fallbackStatus untouched and
            // becomes a generic accessory error.
            default: {
                this.step = ChainConstants.ACCESSORY_ERROR;
                break;
            }
        }

        // send Abort command to finish things
        this.state = ChainState.AWAITING_TRANSACTION_ABORT;
        // The state is switched before the request is sent, so it is already in place when any
        // reply arrives.
        final TransactionAbortRequest abort = new TransactionAbortRequest();
        final FramedCommand frames = abort.toFrames();
        this.listener.sendData(frames.serialize());
    }

    @Override
    public final void onError(final DefaultMposError reason) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, reason);
        }
    }

    /**
     * Replaces the transaction that all later steps read and whose payment details they update.
     */
    public final void setTransaction(final DefaultTransaction tx) {
        this.transaction = tx;
    }

    /**
     * Writes ICC information, application identifier and application name into the transaction's
     * payment details through a PaymentDetailsIccWrapper. The payment details must be a
     * DefaultPaymentDetails, or the cast throws ClassCastException.
     */
    protected void processIccData(final ArrayList<TlvObject> data) {
        final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        final PaymentDetailsIccWrapper wrapDetails = new PaymentDetailsIccWrapper(paymentDetails);
        // first - get the icc information and set it up
        final IccInformation info = MiuraPaymentAccessory.extractIccInformationFromIccData(data);
        wrapDetails.setIccInformation(info);

        // Stays an empty array when the AID tag is missing or empty, and that empty array is then
        // stored and also passed to CardHelper.nameForAID.
        byte[] applicationIdentifier = {};
        final String applicationName;
        final PrimitiveTlv aidTlv = TLVHelper.findFirstPrimitiveItemInArray(
                TagApplicationIdentifier.TAG_BYTES, data);
        if (TLVHelper.isTlvNotNullAndContainsValue(aidTlv)) {
            applicationIdentifier = aidTlv.getValue();
        }

        final PrimitiveTlv labelTlv = TLVHelper.findFirstPrimitiveItemInArray(
                TagApplicationLabel.TAG_BYTES, data);

        final PrimitiveTlv nameApplicationIsoLatin1 = TLVHelper
                .findFirstPrimitiveItemInArray(
                        TagPreferredApplicationNameISOLatin1.TAG_BYTES, data);
        final PrimitiveTlv issuerCodeTableIndexTag = TLVHelper
                .findFirstPrimitiveItemInArray(
                        TagIssuerCodeTableIndex.TAG_BYTES, data);

        // prefer the ISO Latin-1 name when the issuer code table index is 1,
        // then the application label, then the name derived from the AID
        if (TLVHelper.isTlvNotNullAndContainsValue(nameApplicationIsoLatin1)
                && TLVHelper.isTlvNotNullAndContainsValue(issuerCodeTableIndexTag)
                && "1".equalsIgnoreCase(TagIssuerCodeTableIndex.wrap(issuerCodeTableIndexTag).getValueAsString())) {
            // For example, with an index value of "1" and both the name and the label present, the
            // Latin-1 name wins; with an index value of "2", the label is used.
            applicationName = TagPreferredApplicationNameISOLatin1.wrap(
                    nameApplicationIsoLatin1).getValueAsString();
        } else if (TLVHelper.isTlvNotNullAndContainsValue(labelTlv)) {
            applicationName = TagApplicationLabel.wrap(labelTlv)
                    .getValueAsString();
        } else {
            // Reached only when the label is missing too; the masked account number and masked
            // track 2 from the ICC information go in alongside the AID.
            applicationName = CardHelper.nameForAID(applicationIdentifier,
                    info.getMaskedAccountNumber(), info.getMaskedTrack2());
        }

        new StringBuilder("got applicationId: ").append(ByteHelper.toHexShortString(applicationIdentifier));
        new StringBuilder("label: ").append(applicationName);

        // Both values are set on every call, so one from an earlier message is overwritten.
        wrapDetails.setApplicationIdentifier(applicationIdentifier);
        wrapDetails.setApplicationName(applicationName);
    }

    @Override
    public void start() {
        this.sendTransactionStart();
    }

    /**
     * Stores the verification method and the ARQC data, then calls onlineAuthorizationRequested. It runs only on
     * the first call.
     */
    protected void handleArqcData(final ArrayList<TlvObject> data) {
        if (this.arqcHandled) {
            // ignore repeated calls
            return;
        }

        // The flag is set before any work, so an exception thrown further down still blocks a
        // second run.
        this.arqcHandled = true;
        // first parse the icc data and store the
        // info/applicationId/applicationName to the appropriate wrappers
        this.processIccData(data);

        final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        final PaymentDetailsIccWrapper wrapDetails = new PaymentDetailsIccWrapper(paymentDetails);
        // get the icc information
        final IccInformation info = MiuraPaymentAccessory.extractIccInformationFromIccData(data);

        final PaymentDetailsCustomerVerificationDetailed detailedVerificationResult;
        final PaymentDetailsCustomerVerificationDetailed candidate;
        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC
                || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {
            // for nfc, extract the information from the nfc response
            candidate = this.listener.extractNfcCustomerVerificationDetailedFromIccData(data);
        } else {
            // otherwise take verification details from ARQC
            candidate = EmvHelper.getCustomerVerificationDetailedFromArqc(data);
        }
        // if this is not possible use signature as default
        if (candidate == PaymentDetailsCustomerVerificationDetailed.UNKNOWN) {
            detailedVerificationResult = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
        } else {
            detailedVerificationResult = candidate;
        }
        ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(detailedVerificationResult);

        // Strips class 0x03 tags, then for a REFUND replaces the transaction-type tag with
        // TagTransactionType.create("20"), the same rewrite applyRefundTypeTag performs for
        // handleAacData.
        final TlvObject[] params = TLVHelper.stripAllTagsWithClass(data, (byte) 0x03);
        final PrimitiveTlv transactionTypeTag = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionType.TAG_BYTES, params);
        if (transactionTypeTag != null) {
            if (TransactionType.REFUND.equals(this.transaction.getType())) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i].equals(transactionTypeTag)) {
                        params[i] = TagTransactionType.create("20");
                    }
                }
            }
        }

        wrapDetails.setIccInformation(info);
        // The stored ARQC data is the stripped and possibly rewritten array, not the raw data
        // list.
        wrapDetails.setDataArqc(params);
        if (this.transactionListener != null) {
            // The callback comes last, after the verification method and ARQC data are in the
            // payment details, so the listener can read them.
            this.transactionListener.onlineAuthorizationRequested(this.transaction);
        }
    }

    /**
     * Stores the TC data and calls transactionApproved. It runs only on the first call.
     */
    protected void handleTcData(final ArrayList<TlvObject> data) {
        if (this.tcHandled) {
            return;
        }

        // Set before processing, so a second TC message is ignored even if this one throws.
        this.tcHandled = true;
        // first parse the icc data and store the
        // info/applicationId/applicationName to the appropriate wrappers
        this.processIccData(data);

        final PaymentDetailsIccWrapper wrapDetails = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails());
        // TC data is stored stripped of class 0x03 tags, with no refund rewrite, unlike the ARQC
        // paths.
        final TlvObject[] params = TLVHelper.stripAllTagsWithClass(data, (byte) 0x03);
        wrapDetails.setDataTc(params);
        if (this.transactionListener != null) {
            this.transactionListener.transactionApproved(this, this.transaction);
        }
    }

    /**
     * Chooses the callback from history. After an ARQC it goes to transactionIdentified with the data
     * stored as ARQC. If the transaction status is ERROR it goes to transactionFailed. Otherwise
     * it is a plain AAC (declined).
     */
    protected void handleAacData(final ArrayList<TlvObject> data) {
        if (this.aacHandled) {
            // ignore repeated calls
            return;
        }
        this.aacHandled = true;
        // first parse the icc data and store the
        // info/applicationId/applicationName to the appropriate wrappers
        this.processIccData(data);

        final PaymentDetailsIccWrapper wrapDetails = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails());
        // params is already the stripped copy, so applyRefundTypeTag below works on data without
        // class 0x03 tags.
        final TlvObject[] params = TLVHelper.stripAllTagsWithClass(data, (byte) 0x03);
        // if an ARQC was received before, report the data as ARQC data
        if (this.arqcReceived) {
            // The refund rewrite runs only on this branch; AAC data stored in the other two
            // branches keeps the card's own transaction-type tag.
            this.applyRefundTypeTag(params);
            wrapDetails.setDataArqc(params);
            if (this.transactionListener != null) {
                this.transactionListener.transactionIdentified(this, this.transaction);
            }
        } else if (this.transaction.getStatus() == TransactionStatus.ERROR) {
            // the transaction is in error state: report the failure to the listener
            wrapDetails.setDataAac(params);
            if (this.transactionListener != null) {
                this.transactionListener.transactionFailed(this, this.transaction, this.transaction.getError());
            }
        } else {
            wrapDetails.setDataAac(params);
            if (this.transactionListener != null) {
                this.transactionListener.transactionDeclined(this, this.transaction);
            }
        }
    }

    /**
     * Subclasses supply the numeric transaction type placed in every PaymentCommand, including one
     * resent on restart.
     */
    protected abstract int getTransactionTypeCode();

    /**
     * Passes the cancelReason last stored, which handleTransactionFailed sets for NoSmartCard and
     * UserCanceled.
     */
    protected final void notifyCanceled() {
        if (this.transactionListener != null) {
            this.transactionListener.transactionCancelled(this, this.transaction, this.cancelReason);
        }
    }

    /**
     * Passes the emvErrorType and fallbackStatus last stored; for example, ICCReadError yields
     * CARD_ICC_ERROR with ALLOWED.
     */
    protected final void notifyFallback() {
        if (this.transactionListener != null) {
            this.transactionListener.emvErrorOccurred(this, this.transaction, this.emvErrorType, this.fallbackStatus);
        }
    }

    /**
     * Always reports a new ACCESSORY_ERROR rather than the transaction's own error.
     */
    protected final void notifyAccessoryError() {
        if (this.transactionListener != null) {
            this.transactionListener.transactionFailed(this, this.transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }
    }

    /**
     * Turns the step recorded before the abort into at most one action. OK is only logged, and a
     * step value not listed here does nothing. RESTART sends a new PaymentCommand instead of
     * reporting, with the once-only flags still set.
     */
    protected final void handleAbort() {
        if (this.step == ChainConstants.OK) {
            Log.e("MiuraTransactionChainHandler", "Abort transaction reached with handler result ok!");
        } else if (this.step == ChainConstants.CANCELED) {
            this.notifyCanceled();
        } else if (this.step == ChainConstants.EMV_ERROR) {
            this.notifyFallback();
        } else if (this.step == ChainConstants.ACCESSORY_ERROR) {
            this.notifyAccessoryError();
        } else if (this.step == ChainConstants.RESTART) {
            // start the transaction all over again
            this.sendTransactionStart();
        }
    }


}
