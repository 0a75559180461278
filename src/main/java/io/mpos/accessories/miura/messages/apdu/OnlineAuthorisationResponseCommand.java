/*
 * Builds the APDU sent after online authorisation. The constructor only stores the values.
 * buildCommand wraps the decision and the issuer items in one constructed TLV and serializes it as
 * the command data. The order of the addItem calls fixes the item order after the decision:
 * response code, then authentication data, then script templates 1 and 2.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagIssuerAuthenticationData;
import io.mpos.specs.emv.TagIssuerScriptTemplate1;
import io.mpos.specs.emv.TagIssuerScriptTemplate2;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaDecision;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

/**
 * Continues a transaction after online authorisation: the host decision first, then whichever
 * issuer items are present; null items are left out.
 */
public final class OnlineAuthorisationResponseCommand extends ApduMessage {

    /**
     * Every field except approved may be null; a null field is simply not added to the template.
     */
    private final boolean approved;
    private final TagAuthorisationResponseCode responseCode;
    private final TagIssuerScriptTemplate1 script1;
    private final TagIssuerScriptTemplate2 script2;
    private final TagIssuerAuthenticationData authenticationData;

    public OnlineAuthorisationResponseCommand(boolean approved, TagAuthorisationResponseCode responseCode, TagIssuerScriptTemplate1 script1,
                                              TagIssuerScriptTemplate2 script2, TagIssuerAuthenticationData authenticationData) {
        this.approved = approved;
        this.responseCode = responseCode;
        this.script1 = script1;
        this.script2 = script2;
        this.authenticationData = authenticationData;
    }

    @Override
    protected final ApduCommand buildCommand() {
        // The decision is passed to the template's constructor, so it always comes before the
        // optional issuer items.
        ConstructedTlv params = new TagMpiVipaTemplateCommand(new TagMpiVipaDecision(approved));
        // addItem skips null items
        params.addItem(responseCode);
        params.addItem(authenticationData);
        params.addItem(script1);
        params.addItem(script2);
        // Header bytes 0xDE and 0xD2 with P1 and P2 zero; the serialized template becomes the data
        // field.
        return newCommandWithData((byte) 0xDE, (byte) 0xD2, (byte) 0x00, (byte) 0x00, params.serialize());
    }

}
