/*
 * Checks the reply to a P2PE initialise command. Any status word other than normal processing
 * throws MiuraResponseException with a message chosen by the status code, and a normal reply is
 * only validated. The object carries no data, so a successful wrap is itself the result.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.iso7816.ApduResponse;

public class MiuraResponseP2PEInitialise extends MiuraResponse {

    private MiuraResponseP2PEInitialise(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // Codes 0xe0 to 0xe5 each have a message; every other value falls to the default and
            // throws as an unknown error.
            switch (response.getSWCode()) {
                case 0xe0:
                    // System file/certificate missing
                    throw new MiuraResponseException(this, "P2PE: System file/certificate missing.");
                case 0xe1:
                    // Failed to generate RSA key
                    throw new MiuraResponseException(this, "P2PE: Failed to generate RSA key");
                case 0xe2:
                    // Failed to load RSA key
                    throw new MiuraResponseException(this, "P2PE: Failed to load RSA key");
                case 0xe3:
                    // Failed to create RSA Certificate
                    throw new MiuraResponseException(this, "P2PE: Failed to create RSA Certificate");
                case 0xe4:
                    // Failed to prepare output files
                    throw new MiuraResponseException(this, "P2PE: Failed to prepare output files");
                case 0xe5:
                    // Internal error
                    throw new MiuraResponseException(this, "P2PE: Internal error, contact Miura Systems - this is very bad");
                default:
                    // Unknown error
                    throw new MiuraResponseException(this, "Unknown error");
            }
        } else {
            // validate() runs only on the normal path; the abnormal path always exits through an
            // exception before reaching it.
            this.validate();
        }
    }

    public static MiuraResponseP2PEInitialise wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEInitialise(response);
    }

}
