/*
 * Builds an APDU with CLA 0x00 and INS 0xD7 whose data is a template of offset, length and
 * maximum-response items, all taken from the constructor values.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.tlv.OffsetTlv;
import io.mpos.accessories.miura.tlv.TagLength;
import io.mpos.accessories.miura.tlv.TagMaxResponse;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

/**
 * Reads a data range described by offset, length and maximum response size in a TLV template.
 */
public final class StreamBinaryCommand extends ApduMessage {

    /**
     * The initializer is always replaced, because the constructor assigns every field.
     */
    private boolean extended = false;
    private int offset;
    private int length;
    private int maxResponse;

    public StreamBinaryCommand(int offset, int length, int maxResponse, boolean extended) {
        // Offset and length are limited to 16777215, the largest value that fits in 24 bits;
        // negative values are not rejected.
        if (offset > 16777215) {
            throw new IllegalArgumentException("offset must be <= 16777215");
        }
        if (length > 16777215) {
            throw new IllegalArgumentException("length must be <= 16777215");
        }
        this.offset = offset;
        this.length = length;
        // Unlike offset and length, maxResponse has no upper-bound check.
        this.maxResponse = maxResponse;
        this.extended = extended;
    }

    @Override
    public final ApduCommand buildCommand() {
        OffsetTlv offsetTlv = OffsetTlv.fromOffset(offset);
        TagLength lengthTlv = TagLength.create(length);
        TagMaxResponse maxResponseTlv = TagMaxResponse.create(maxResponse);
        // Example: offset 0, length 4096, maxResponse 1024 and extended false yield those three
        // items in that order, with P1 0x00.
        byte[] data = new TagMpiVipaTemplateCommand(offsetTlv, lengthTlv, maxResponseTlv).serialize();
        // P1 is 0x01 for an extended read and 0x00 otherwise.
        return newCommandWithData((byte) 0x00, (byte) 0xD7, extended ? (byte) 0x01 : (byte) 0x00, (byte) 0x00, data);
    }

}
