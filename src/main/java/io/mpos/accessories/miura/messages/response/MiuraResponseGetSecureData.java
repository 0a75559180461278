/*
 * Extracts the secure-read results from a Miura response: the SRED data, its KSN and the masked
 * PAN, each read as a string from its own required TLV. Any status word other than normal
 * processing throws, with a message chosen by the status code. As a result, a returned object has
 * always gone through the parsing branch.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.NumericDataTlv;
import io.mpos.specs.iso7816.ApduResponse;

public class MiuraResponseGetSecureData extends MiuraResponse {

    private String sredData;
    private String ksn;
    private String maskedPan;

    private MiuraResponseGetSecureData(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // Every branch of this switch throws, so no field is set when the status is abnormal.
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

            // All three lookups are required. If any tag is missing, the exception propagates
            // before any field is assigned, because the assignments come after all three reads.
            SredDataTlv sredDataTlv = SredDataTlv.fromTlv(this.requirePrimitive(SredDataTlv.tag));
            SredKsnTlv ksnTlv = SredKsnTlv.fromTlv(this.requirePrimitive(SredKsnTlv.tag));
            NumericDataTlv numericDataTlv = NumericDataTlv.fromTlv(this.requirePrimitive(NumericDataTlv.tag));

            this.sredData = sredDataTlv.getValueAsString();
            this.ksn = ksnTlv.getValueAsString();
            this.maskedPan = numericDataTlv.getValueAsString();
        }
    }

    public static MiuraResponseGetSecureData wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetSecureData(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        // Overrides the base-class hook with the common tag and the three data tags read by the
        // constructor.
        return new byte[][]{MiuraCommonTags.tag, SredDataTlv.tag, SredKsnTlv.tag, NumericDataTlv.tag};
    }

    public final String getSredData() {
        return sredData;
    }

    public final String getKsn() {
        return ksn;
    }

    public final String getMaskedPan() {
        return maskedPan;
    }

}
