/*
 * Maps the status of a P2PE import reply to a readable message instead of throwing. A non-normal
 * status word selects a message by its second status byte, and errorMessage stays null on normal
 * processing. validate() then runs whatever the status was.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.iso7816.ApduResponse;

public class MiuraResponseP2PEImport extends MiuraResponse {

    private String errorMessage;

    private MiuraResponseP2PEImport(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // getSw2() is compared against byte-cast constants because 0xE0 to 0xE6 exceed the
            // signed byte range; without the casts these tests could never match.
            if (response.getSw2() == (byte) 0xE0) {
                // HSM file(s) missing
                this.errorMessage = "P2PE: HSM file(s) missing";
            } else if (response.getSw2() == (byte) 0xe1) {
                // Failed to validate HSM.crt
                this.errorMessage = "P2PE: Failed to validate HSM.crt";
            } else if (response.getSw2() == (byte) 0xe2) {
                // Failed to load RSA key
                this.errorMessage = "P2PE: Failed to load RSA key";
            } else if (response.getSw2() == (byte) 0xe3) {
                // Failed to validate transport key
                this.errorMessage = "P2PE: Failed to validate transport key (kbpk files)";
            } else if (response.getSw2() == (byte) 0xe4) {
                // Failed to install DUKPT key
                this.errorMessage = "P2PE: Failed to install DUKPT key";
            } else if (response.getSw2() == (byte) 0xe5) {
                // Failed to install the DUKPT initial key serial number
                this.errorMessage = "P2PE: Failed to install the DUKPT initial key serial number";
            } else if (response.getSw2() == (byte) 0xe6) {
                // Internal error
                this.errorMessage = "P2PE: Internal error, contact Miura Systems - this is very bad";
            } else {
                // Any second status byte outside 0xE0 to 0xE6 lands here, so a non-normal reply
                // always leaves a non-null message.
                this.errorMessage = "Unknown error";
            }
        }
        this.validate();
    }

    public static MiuraResponseP2PEImport wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEImport(response);
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

}
