/*
 * Validates a stream-binary reply and, when it carries TLV data, extracts the MD5 sum bytes.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.Md5SumTlv;

/**
 * Stream binary response; md5Sum stays null when no TLV data is present.
 */
public class MiuraResponseStreamBinary extends MiuraResponse {

    private byte[] md5Sum = null;

    private MiuraResponseStreamBinary(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();

        // When TLV data is present the MD5 tag is required, so a TLV payload without it makes wrap
        // throw.
        if (this.tlv != null) {
            Md5SumTlv md5SumTlv = Md5SumTlv.fromTlv(this.requirePrimitive(Md5SumTlv.tag));
            this.md5Sum = md5SumTlv.getValue();
        }
    }

    public static MiuraResponseStreamBinary wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseStreamBinary(response);
    }

    public final byte[] getMd5Sum() {
        return md5Sum;
    }

}
