/*
 * A one-byte binary TLV that holds the device configuration value sent with a transaction start.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * The device configuration used for a transaction start.
 */
public final class TagDeviceConfig extends MappedBinaryTlv {
    private static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA402);

    private TagDeviceConfig(byte[] value) {
        super(tag, value);
    }

    /**
     * The value to pass to create when no other configuration is wanted. create wraps it as a
     * single byte.
     */
    public static final byte DEFAULT = 0x00;

    public static TagDeviceConfig create(byte config) {
        return new TagDeviceConfig(new byte[]{config});
    }

    @Override
    public final String getDescription() {
        return "MIURA Device Configuration";
    }
}
