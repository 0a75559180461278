/*
 * Interprets the reply to a numeric-entry request as a cancellation flag, an MposError or the
 * entered value. Non-normal status words map to cancelled or to one of two error types, and any
 * other status throws. Only a normal reply is validated, and it must carry the numeric-data TLV.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.NumericDataTlv;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.iso7816.ApduResponse;

public class MiuraResponseGetNumeric extends MiuraResponse {

    /**
     * At most one of cancelled, error and value is set by the constructor; the other two keep
     * their defaults of false or null.
     */
    private boolean cancelled = false;
    private MposError error;
    private String value;

    private MiuraResponseGetNumeric(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // The byte from getSw2() is widened to int for the comparison. Every second-byte
            // constant here is below 0x80, so no cast is needed, unlike the 0x9f check on the
            // first byte.
            if (response.getSw1() == (byte) 0x9f && response.getSw2() == 0x41) {
                this.cancelled = true;
            } else if (response.getSw1() == (byte) 0x9f && response.getSw2() == 0x0d) {
                error = new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE);
            } else if (response.getSw1() == (byte) 0x9f && response.getSw2() == 0x14) {
                error = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY);
            } else {
                throw new MiuraResponseException(this, "Unknown error");
            }
        } else {
            this.validate();

            NumericDataTlv numericDataTlv = NumericDataTlv.fromTlv(this.requirePrimitive(NumericDataTlv.tag));
            this.value = numericDataTlv.getValueAsString();
        }
    }

    public static MiuraResponseGetNumeric wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetNumeric(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, NumericDataTlv.tag};
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final MposError getError() {
        return error;
    }

    public final String getValue() {
        return value;
    }

}
