/*
 * Handles the accessory's messages during an EMV transaction and steers it between stages. Online
 * authorisation, approved and declined responses hand their TLV items to handleArqcData,
 * handleTcData and handleAacData. A TRM stage response fills the transaction's payment details
 * with ICC data, the application identifier and the scheme, then asks transactionListener whether
 * to continue. If so it sends a terminal id command; otherwise it marks arqcReceived and sends the
 * frames built by sendTransactionStart. Abort responses count only after an abort was requested,
 * and failed responses only with a non-success status word.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.MiuraStartTransactionCallback;
import io.mpos.accessories.miura.messages.apdu.TransactionAbortRequest;
import io.mpos.accessories.miura.messages.apdu.SetTerminalIdCommand;
import io.mpos.accessories.miura.messages.apdu.TransactionMode2;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionApproved;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionDeclined;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionOnlineAuthorisation;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionTRMStage;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.emv.TagDedicatedFileName;

import java.util.ArrayList;

final public class TransactionChainHandler extends MiuraTransactionChainHandler {

    public TransactionChainHandler(MiuraPaymentAccessory serviceListener, DefaultTransaction transaction, MiuraStartTransactionCallback callback) {
        // No chain listener is passed; results flow through the start-transaction callback handed
        // to the parent.
        super(serviceListener, null, transaction, callback);
    }

    @Override
    protected final int getTransactionTypeCode() {
        return TransactionMode2.TRANSACTION_TYPE_CODE;
    }

    private void sendTransactionStart() {
        TransactionAbortRequest transactionStart = new TransactionAbortRequest();
        listener.sendData(transactionStart.toFrames().serialize());
    }

    public final Class[] getHandledClasses() {
        // Abort responses are listed so they are routed here, but handleResponse acts on them only
        // in the abort-awaiting state.
        return new Class[] { MiuraResponseTransactionOnlineAuthorisation.class, MiuraResponseTransactionDeclined.class, MiuraResponseTransactionFailed.class, MiuraResponseTransactionApproved.class, MiuraResponseTransactionTRMStage.class, MiuraResponseAbort.class };
    }

    public final void handleResponse(MiuraResponse response) {
        new StringBuilder("handling: class=")
            .append(response.getClass())
            .append(" message=")
            .append(response);

        if (response instanceof MiuraResponseTransactionOnlineAuthorisation) {
            final MiuraResponseTransactionOnlineAuthorisation miuraResponseTransactionOnlineAuthorizationStage = (MiuraResponseTransactionOnlineAuthorisation) response;
            handleArqcData(miuraResponseTransactionOnlineAuthorizationStage.getItems());
        } else if (response instanceof MiuraResponseTransactionApproved) {
            final MiuraResponseTransactionApproved miuraResponseTransactionApprovedOnlineStage = (MiuraResponseTransactionApproved) response;
            handleTcData(miuraResponseTransactionApprovedOnlineStage.getItems());
        } else if (response instanceof MiuraResponseTransactionDeclined) {
            final MiuraResponseTransactionDeclined miuraResponseTransactionOfflineStage = (MiuraResponseTransactionDeclined) response;
            handleAacData(miuraResponseTransactionOfflineStage.getItems());
        } else if (response instanceof MiuraResponseTransactionTRMStage) {
            final MiuraResponseTransactionTRMStage miuraResponseTransactionTRMStage = (MiuraResponseTransactionTRMStage) response;
            new StringBuilder("got trm stage response, items include: ").append(miuraResponseTransactionTRMStage.getItems());

            ArrayList iccData = miuraResponseTransactionTRMStage.getItems();
            IccInformation iccInformation = MiuraPaymentAccessory.extractIccInformationFromIccData(iccData);

            // The application identifier comes from the dedicated file name tag among the TRM
            // items.
            final PrimitiveTlv tlvDedicatedFileName = TLVHelper.findFirstPrimitiveItemInArray(TagDedicatedFileName.TAG_BYTES, iccData);

            // Stays an empty array when the tag is missing or has no value, so schemeForAid then
            // receives an empty AID alongside the masked account number and track 2.
            byte[] aid = new byte[]{};
            if (TLVHelper.isTlvNotNullAndContainsValue(tlvDedicatedFileName)) {
                aid = tlvDedicatedFileName.getValue();
            }

            final PaymentDetailsScheme scheme = CardHelper.schemeForAid(
                    aid,
                    iccInformation.getMaskedAccountNumber(),
                    iccInformation.getMaskedTrack2());

            // Assumes the payment details are DefaultPaymentDetails; source, scheme, AID and ICC
            // information are all written onto this same object.
            final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();


            paymentDetails.setSource(PaymentDetailsSource.ICC);
            paymentDetails.setScheme(scheme);

            final PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);
            wrapper.setApplicationIdentifier(aid);
            wrapper.setIccInformation(iccInformation);

            // Without a transaction listener the handler takes the same path as when continuation
            // is refused.
            if(transactionListener != null) {
                final boolean isTerminalIdKnown = transactionListener.shouldContinueAfterIdentification(transaction);
                if (isTerminalIdKnown) {
                    // Cleared on the continue path and set on the other two paths, so the flag
                    // records which way the TRM stage went.
                    arqcReceived = false;

                    WhitelistAccessory whitelistAccessory = listener.getWhitelistAccessory();
                    // Default terminal id, used when there is no whitelist accessory or it has no
                    // id for the card's scheme; both cases are logged.
                    String terminalId = "00000000";

                    if (whitelistAccessory != null) {
                        // The scheme read back here is the one just set on the payment details
                        // from the AID.
                        if (whitelistAccessory.getTerminalId(transaction.getPaymentDetails().getScheme()) != null) {
                            terminalId = whitelistAccessory.getTerminalId(transaction.getPaymentDetails().getScheme());
                        } else {
                            Log.e("MiuraTransactionChainHandler", "no terminalId found for scheme: " + transaction.getPaymentDetails().getScheme());
                        }
                    } else {
                        Log.e("MiuraTransactionChainHandler", "no whitelist item found for " + listener.getAccessoryDetails().getSerialNumber());
                    }

                    final SetTerminalIdCommand setTerminalIdCommand = new SetTerminalIdCommand(terminalId);
                    listener.sendData(setTerminalIdCommand.toFrames().serialize());
                } else {
                    arqcReceived = true;
                    sendTransactionStart();
                }
            } else {
                arqcReceived = true;
                sendTransactionStart();
            }

        } else if (state == ChainState.AWAITING_TRANSACTION_ABORT && response instanceof MiuraResponseAbort) {
            handleAbort();
        } else if (!isSuccess(response) && response instanceof MiuraResponseTransactionFailed) {
            handleTransactionFailed((MiuraResponseTransactionFailed) response);
        }
    }
}
