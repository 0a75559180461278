/*
 * A one-byte binary TLV that switches the capability check on or off, built only through its two
 * factories.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Whether the reader checks the card against its capabilities at transaction start.
 */
public final class TagCapabilityCheck extends MappedBinaryTlv {
    /**
     * Private, since callers never read it. They get a tagged instance only from enabled or
     * disabled.
     */
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA403);

    private TagCapabilityCheck(byte[] value) {
        super(tag, value);
    }

    /**
     * The value is a single byte: 0x01 here, 0x00 in disabled.
     */
    public static TagCapabilityCheck enabled() {
        return new TagCapabilityCheck(new byte[]{0x01});
    }

    public static TagCapabilityCheck disabled() {
        return new TagCapabilityCheck(new byte[]{0x00});
    }

    @Override
    public final String getDescription() {
        return "MIURA Capability Check";
    }
}
