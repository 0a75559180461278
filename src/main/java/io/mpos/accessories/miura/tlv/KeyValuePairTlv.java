/*
 * Names a constructed BER-TLV item with tag 0xED; the protected constructor in this final class
 * limits creation to this package.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class KeyValuePairTlv extends AbstractMappedConstructedTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xED);

    protected KeyValuePairTlv() {
        super(tag);
    }

    @Override
    public final String getDescription() {
        return "Key-Value pair";
    }
}
