/*
 * Interprets the reply to an EMV kernel hash query. One specific non-normal status word becomes an
 * accessory error, and any other non-normal status throws. A normal reply must be exactly 16 bytes
 * long before validation, after which four of its bytes are rendered as the hash string.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.Arrays;

public class MiuraResponseGetEmvKernelHashValues extends MiuraResponse {

    private MposError error;
    private String hashValue;

    private MiuraResponseGetEmvKernelHashValues(MiuraResponse response) throws MiuraResponseException {
        super(response);

        if (response.getSWCode() != ApduResponse.CODE_NORMAL_PROCESSING) {
            // On this path validate() is never called and hashValue stays null, so callers tell
            // the outcomes apart by whether getError() is non-null.
            if (this.getSw1() == (byte) 0x9f && this.getSw2() == (byte) 0xe0) {
                error = new DefaultMposError(ErrorType.ACCESSORY_ERROR);
            } else {
                throw new MiuraResponseException(this, "Unknown error");
            }
        } else {
            if (this.getData().length != 16) {
                throw new MiuraResponseException(this, "Wrong length");
            }

            this.validate();

            // copyOfRange(8, 12) takes the bytes at offsets 8, 9, 10 and 11 of the 16-byte
            // payload.
            this.hashValue = ByteHelper.toHexShortString(Arrays.copyOfRange(this.getData(), 8, 12));
        }
    }

    public static MiuraResponseGetEmvKernelHashValues wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetEmvKernelHashValues(response);
    }

    public final String getHashValue() {
        return hashValue;
    }

    public final MposError getError() {
        return error;
    }

}
