/*
 * Sends the host's online authorisation outcome to the accessory. When approved, start reads the
 * ARPC TLV items from the transaction's ICC payment details and pulls out the authorisation
 * response code, issuer authentication data and the two issuer script templates, each optional and
 * passed as null when absent; when declined, every field is null. The command is sent and success
 * is reported straight away without waiting for a reply. Because getHandledClasses is empty,
 * canHandle is false for every message and handleResponse has nothing to do.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.listeners.ChainHandlerListener;
import io.mpos.accessories.miura.messages.apdu.OnlineAuthorisationResponseCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagIssuerAuthenticationData;
import io.mpos.specs.emv.TagIssuerScriptTemplate1;
import io.mpos.specs.emv.TagIssuerScriptTemplate2;

import java.util.Arrays;

final public class AuthorisationResponseChainHandler extends AbstractChainHandler {


    /**
     * Set at construction; decides between the command built from the ARPC items and the empty
     * declined command.
     */
    private boolean approved;
    private final DefaultTransaction transaction;


    public AuthorisationResponseChainHandler(MiuraPaymentAccessory serviceListener, ChainHandlerListener listener,
                                             boolean approved, DefaultTransaction transaction) {
        super(serviceListener, listener);
        this.approved = approved;

        this.transaction = transaction;
    }

    @Override
    public final void onError(DefaultMposError mposError) {
        if (this.chainListener != null) {
            this.chainListener.onFailure(this, mposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[0];
    }

    @Override
    public final void start() {
        OnlineAuthorisationResponseCommand authorisationResponseCommand;
        if (approved) {
            // Assumes the transaction's payment details are DefaultPaymentDetails; the cast fails
            // otherwise.
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
            TlvObject[] arpc = wrapper.getDataArpc();
            new StringBuilder("arpc=").append(Arrays.toString(arpc));
            new StringBuilder("print: ").append(TLVHelper.prettyPrint(arpc));


            // Authorisation Response Code
            PrimitiveTlv authTag = TLVHelper.findFirstPrimitiveItemInArray(TagAuthorisationResponseCode.TAG_BYTES, arpc);
            TagAuthorisationResponseCode responseCode = null;
            if (authTag != null) {
                responseCode = TagAuthorisationResponseCode.wrap(authTag);
                new StringBuilder("authTag=").append(responseCode);
            }


            // Issuer Authentication Data
            PrimitiveTlv authData = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerAuthenticationData.TAG_BYTES, arpc);
            TagIssuerAuthenticationData issuerAuthenticationData = null;
            if (authData != null) {
                issuerAuthenticationData = TagIssuerAuthenticationData.wrap(authData);
                new StringBuilder("authData=").append(issuerAuthenticationData);
            }

            // Issuer Script Template 1
            TlvObject script1Data = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate1.TAG_BYTES, arpc);
            TagIssuerScriptTemplate1 scriptTemplate1 = null;
            // A template found under the right tag but not constructed is treated as absent and
            // passed as null.
            if (script1Data != null && script1Data.isConstructed()) {
                scriptTemplate1 = TagIssuerScriptTemplate1.wrap((ConstructedTlv) script1Data);
                new StringBuilder("script1=").append(scriptTemplate1);
            }


            // Issuer Script Template 2
            TlvObject script2Data = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate2.TAG_BYTES, arpc);
            TagIssuerScriptTemplate2 scriptTemplate2 = null;
            if (script2Data != null && script2Data.isConstructed()) {
                scriptTemplate2 = TagIssuerScriptTemplate2.wrap((ConstructedTlv) script2Data);
                new StringBuilder("script2=").append(scriptTemplate2);
            }

            authorisationResponseCommand = new OnlineAuthorisationResponseCommand(true, responseCode, scriptTemplate1, scriptTemplate2, issuerAuthenticationData);

        } else {
            authorisationResponseCommand = new OnlineAuthorisationResponseCommand(false, null, null, null, null);
        }

        // The success callback follows the send directly, so the chain moves on as soon as the
        // frames are handed to the accessory.
        listener.sendData(authorisationResponseCommand.toFrames().serialize());
        if (this.chainListener != null ) {
            this.chainListener.onSuccess(this);
        }
    }

    @Override
    public final void handleResponse(MiuraResponse response) {

    }


}
