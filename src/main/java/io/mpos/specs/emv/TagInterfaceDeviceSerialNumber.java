/*
 * Models the interface device serial number as an alphanumeric TLV. No length is checked: create
 * passes any value bytes to the private constructor, and wrap adds only a tag check before
 * delegating to create, so a parsed value is kept as read.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Name: Interface Device (IFD) Serial Number
 * Identifier 9F1E
 */
public class TagInterfaceDeviceSerialNumber extends MappedAlphanumericTlv {

    /**
     * 40734 is 0x9F1E, the identifier in the class comment.
     */
    public static int TAG = 40734;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagInterfaceDeviceSerialNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagInterfaceDeviceSerialNumber create(byte[] vaue) {
        return new TagInterfaceDeviceSerialNumber(vaue);
    }

    public static TagInterfaceDeviceSerialNumber wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }

}
