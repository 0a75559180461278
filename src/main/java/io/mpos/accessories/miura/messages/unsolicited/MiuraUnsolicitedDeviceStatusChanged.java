package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.tlv.StatusTextTlv;
import io.mpos.accessories.miura.tlv.StatusCodeTlv;
import io.mpos.accessories.miura.tlv.PinEntryStatusTlv;
import io.mpos.accessories.miura.tlv.PinDigitStatusTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateDeviceStatusChanged;

/**
 * Typed view of an unsolicited device status message. The status code is required; the other fields
 * keep their defaults when their tags are absent.
 */
public class MiuraUnsolicitedDeviceStatusChanged extends MiuraResponse {
    /**
     * -1 marks a status that was not reported, since the optional tags leave these fields
     * unchanged.
     */
    private byte statusCode = -1;
    private byte pinEntryStatus = -1;
    private byte pinDigits = -1;
    private String statusText;

    private MiuraUnsolicitedDeviceStatusChanged(final MiuraResponse baseResponse) throws MiuraResponseException {
        super(baseResponse);
        this.validate();
        // A missing status code tag throws, which rejects the whole message.
        this.statusCode = StatusCodeTlv.fromTlv(this.requirePrimitive((StatusCodeTlv.tag))).getValue()[0];
        try {
            this.statusText = StatusTextTlv.fromTlv(this.requirePrimitive((StatusTextTlv.tag))).getValueAsString();
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
        try {
            this.pinEntryStatus = PinEntryStatusTlv.fromTlv(this.requirePrimitive((PinEntryStatusTlv.tag))).getValue()[0];
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
        try {
            // The PIN digit count is read from the PinDigitStatusTlv tag.
            this.pinDigits = PinDigitStatusTlv.fromTlv(this.requirePrimitive((PinDigitStatusTlv.tag))).getValue()[0];
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
    }

    public static MiuraUnsolicitedDeviceStatusChanged wrap(final MiuraResponse baseResponse) throws MiuraResponseException {
        return new MiuraUnsolicitedDeviceStatusChanged(baseResponse);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{TagMpiVipaTemplateDeviceStatusChanged.TAG_BYTES, StatusCodeTlv.tag};
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final byte getPinDigits() {
        return this.pinDigits;
    }

    public final byte getPinEntryStatus() {
        return this.pinEntryStatus;
    }

    public final byte getStatusCode() {
        return this.statusCode;
    }
}
