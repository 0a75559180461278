package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.tlv.StatusTextTlv;
import io.mpos.accessories.miura.tlv.StatusCodeTlv;
import io.mpos.accessories.miura.tlv.PinEntryStatusTlv;
import io.mpos.accessories.miura.tlv.PinDigitStatusTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateDeviceStatusChanged;

/**
 * Typed view of an unsolicited device status message. Power status is required; the other fields
 * keep their defaults when their tags are absent.
 */
public class MiuraUnsolicitedDeviceStatusChanged extends MiuraResponse {
    /**
     * -1 marks a status that was not reported, since the optional tags leave these fields
     * unchanged.
     */
    private byte powerStatus = -1;
    private byte securityStatus = -1;
    private byte tamperStatus = -1;
    private String firmwareVersion;

    private MiuraUnsolicitedDeviceStatusChanged(final MiuraResponse baseResponse) throws MiuraResponseException {
        super(baseResponse);
        this.validate();
        // A missing power status tag throws, which rejects the whole message.
        this.powerStatus = StatusCodeTlv.fromTlv(this.requirePrimitive((StatusCodeTlv.tag))).getValue()[0];
        try {
            this.firmwareVersion = StatusTextTlv.fromTlv(this.requirePrimitive((StatusTextTlv.tag))).getValueAsString();
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
        try {
            this.securityStatus = PinEntryStatusTlv.fromTlv(this.requirePrimitive((PinEntryStatusTlv.tag))).getValue()[0];
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
        try {
            // The tamper status is read from the PinDigitStatusTlv tag.
            this.tamperStatus = PinDigitStatusTlv.fromTlv(this.requirePrimitive((PinDigitStatusTlv.tag))).getValue()[0];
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

    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final byte getTamperStatus() {
        return this.tamperStatus;
    }

    public final byte getSecurityStatus() {
        return this.securityStatus;
    }

    public final byte getPowerStatus() {
        return this.powerStatus;
    }
}
