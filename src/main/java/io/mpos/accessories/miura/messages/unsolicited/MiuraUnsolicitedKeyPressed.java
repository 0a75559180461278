/*
 * Wraps an unsolicited key press message, reading one key code from the keyboard data tag and
 * rejecting the message unless the code is one of four accepted values.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.tlv.KeyboardDataTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.specs.helper.ByteHelper;

public class MiuraUnsolicitedKeyPressed extends MiuraResponse {
    private byte keyCode = -1;

    private MiuraUnsolicitedKeyPressed(final MiuraResponse baseResponse) throws MiuraResponseException {
        super(baseResponse);
        this.validate();
        // Only the first byte of the tag value is used, as a signed Java byte, so a device byte
        // 0x82 arrives here as -126.
        this.keyCode = KeyboardDataTlv.fromTlv(this.requirePrimitive(KeyboardDataTlv.tag)).getValue()[0];
        // only the known key codes are accepted
        if (keyCode != -126
                && keyCode != 0
                && keyCode != 13
                && keyCode != 27) {
            // Any other code, for example 0x41, makes wrap throw, with the code shown in hex in
            // the message.
            throw new MiuraResponseException(this, "Unknown key code: " + ByteHelper.toHexString(this.keyCode));
        }
    }

    public static MiuraUnsolicitedKeyPressed wrap(final MiuraResponse baseResponse) throws MiuraResponseException {
        return new MiuraUnsolicitedKeyPressed(baseResponse);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, KeyboardDataTlv.tag};
    }

    public final byte getKeyCode() {
        return this.keyCode;
    }

}
