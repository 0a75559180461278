/*
 * A typed view of one software version item in a reset reply. fromTlv checks the tag of a parsed
 * constructed TLV, then moves its children into a new instance, and getDescription names the item.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ResetVersionItemTlv extends AbstractMappedConstructedTlv {
    /**
     * This tag differs from the one shared by the configuration and kernel hash items.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xEF);

    private ResetVersionItemTlv() {
        super(tag);
    }

    /**
     * Takes over the children of a parsed item; the children themselves are shared, not copied.
     */
    public static ResetVersionItemTlv fromTlv(ConstructedTlv tlv) {
        // A wrong tag is rejected before any instance exists, so a mismatch never yields a
        // half-filled item.
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        ResetVersionItemTlv item = new ResetVersionItemTlv();
        item.addItems(tlv.getItems());
        return item;
    }

    @Override
    public final String getDescription() {
        return "MIURA Software Version Item";
    }
}
