/*
 * Checks a secure-PAN reply. An abnormal status word always throws, with a message picked by its
 * code. A normal reply is validated and must contain the SRED data, KSN and numeric-data
 * primitives. The class keeps no fields, so wrap either returns an object or throws.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.NumericDataTlv;
import io.mpos.specs.iso7816.ApduResponse;

public class MiuraResponseGetSecurePAN extends MiuraResponse {

    private MiuraResponseGetSecurePAN(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // Every case throws, so the else branch is the only path to a constructed object.
            switch (response.getSWCode()) {
                case 0xe0:
                    // SRED not initialized
                    throw new MiuraResponseException(this, "SRED is not initialized");
                case 0x41:
                    // Cancelled
                    throw new MiuraResponseException(this, "The operation was aborted/cancelled by the user");
                default:
                    // Unknown error
                    throw new MiuraResponseException(this, "Unknown error");
            }
        } else {
            this.validate();

            // Each of the three tags must be present; a missing one makes wrap throw.
            SredDataTlv expiryDateTags = SredDataTlv.fromTlv(requirePrimitive(SredDataTlv.tag));
            SredKsnTlv cardholderNameTags = SredKsnTlv.fromTlv(requirePrimitive(SredKsnTlv.tag));
            expiryDateTags.getValueAsString();
            cardholderNameTags.getValueAsString();
            NumericDataTlv.fromTlv(requirePrimitive(NumericDataTlv.tag)).getValueAsString();
        }
    }

    public static MiuraResponseGetSecurePAN wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetSecurePAN(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, SredDataTlv.tag, SredKsnTlv.tag, NumericDataTlv.tag};
    }

}
