/*
 * Carries an identifier string under tag 0xDF0D as alphanumeric-special data, built by fromTlv
 * after a tag check with no limit on length.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MiuraIdentifierTlv extends MappedAlphanumericSpecialTlv {
    private static int tagNumber = 0xDF0D;
    /**
     * Equal in value to KeyValueKeyTlv.tag, so an item with this tag passes the checks of both
     * classes.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private MiuraIdentifierTlv(byte[] value) {
        super(tag, value);
    }

    public static MiuraIdentifierTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new MiuraIdentifierTlv(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "MIURA Identifier (for GetConfiguration)";
    }
}
