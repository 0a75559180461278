package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Terminal capabilities
 * Identifier 9F33
 * Tag size 3
 * Terminal capabilities. Indicates the card data input, CVM, and security capabilities of the terminal
 */
public class TagTerminalCapabilities extends MappedBinaryTlv  {

    /**
     * Decimal form of 0x9F33.
     */
    public static int TAG = 40755;
    public static int FIXED_LENGTH = 3;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTerminalCapabilities(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Always builds the same fixed three-byte value, matching FIXED_LENGTH.
     */
    public static TagTerminalCapabilities createForOfflineTransaction() {
        byte[] value = ByteHelper.fromHexString("60B8C8");
        return new TagTerminalCapabilities(value);
    }

    @Override
    public String getDescription() {
        return "Terminal capabilities. Indicates the card data input, CVM, and security capabilities of the terminal";
    }
}
