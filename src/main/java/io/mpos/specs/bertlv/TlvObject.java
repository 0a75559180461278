package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of BER-TLV nodes. It holds the encoded tag bytes and a lazily built serialization that
 * subclasses must clear when their content changes.
 */
public abstract class TlvObject {

    public static final byte CLASS_BITS_UNIVERSAL = 0x00;       // in binary: 0b00
    public static final byte CLASS_BITS_APPLICATION = 0x01;     // in binary: 0b01
    public static final byte CLASS_BITS_CONTEXT_SPECIFIC = 0x02;// in binary: 0b10
    public static final byte CLASS_BITS_PRIVATE = 0x03;         // in binary: 0b11

    private static final byte MASK_TAG_CLA_BITS = (byte) 0xC0;// 1100 0000
    private static final byte MASK_TAG_TYPE_CONSTRUCTED = (byte) 0x20;// 0010 0000
    private static final byte MASK_TAG_NUMBER = (byte) 0x1F;// 0001 1111
    private static final byte MASK_TAG_NEXT = (byte) 0x80;// 1000 0000
    private static final byte MASK_TAG_NEXT_VAL = (byte) 0x7F;// 0111 1111
    private static final byte MASK_LEN_INDICATOR_GREATER_127 = (byte) 0x80;// 1000 0000
    private static final byte MASK_LEN_VALUE_LOWER_THAN_127 = (byte) 0x7F;// 0111 1111
    /**
     * As a byte array only for reasons of comparability.
     * <p>
     * Contains the byte array that references the 'class' and the actual tag
     * representation. It is NOT the 'whole' serialization.
     * In the cacheSerialization it is followed by the len bytes.
     */
    byte[] tagBytes = null;
    // Variable that is a cache for the serialized 'tlv' object. Only useful in case the
    // object to be serialized is a composite item where re-creation of the sons is an
    // expensive operation.
    protected byte[] cacheSerialization = null;

    /**
     * see {@link #tagBytes}.
     *
     * @return the tag represented by the tag bytes.
     */
    public int getTag() {
        ByteBuffer bb = ByteBuffer.wrap(tagBytes);
        // Reads only the tag number. For a one-byte tag like 0x9F, the low five bits 0x1F lead to
        // the following bytes being parsed.
        return parseTagNumber(bb.get(), bb);
    }

    /**
     * Version where the caller does not have so much control about the parsing. It simply will
     * parse a {@link TlvObject} without any further checks or boundaries.
     *
     * @param buffer {@link ByteBuffer}
     * @return the parsed object, or null if no object is left in the buffer.
     */
    public static TlvObject deserialize(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            return null;
        }
        // strip all leading zero bytes, they are deemed to be useless.
        byte byteTag;
        // Leading 0x00 bytes are skipped as padding. A buffer of only zeros, or a tag byte at the
        // very end, returns null.
        do {
            byteTag = buffer.get();
        } while (byteTag == 0 && buffer.hasRemaining());
        if (!buffer.hasRemaining()) {
            return null;
        }

        // CLA is handled in parseTagBytes.
        boolean isPrimitive;

        // construct or primitive?
        isPrimitive = ((byteTag & MASK_TAG_TYPE_CONSTRUCTED) == 0);

        byte[] tagBytes = TlvObject.parseTagBytes(byteTag, buffer);
        int len = TlvObject.parseLen(buffer);
        // check whether the parsed length fits still into the given length.
        boolean lenOutOfBuffer = len > buffer.remaining();
        if (lenOutOfBuffer) {
            throw new IllegalStateException("The parsed length of " + len + " (= 0x" + ByteHelper.toHexString(len) + ") is greater than the remaining buffer length of " + buffer.remaining() + ".");
        }
        return (isPrimitive == true) ? PrimitiveTlv.deserialize(tagBytes, len, buffer) : ConstructedTlv.deserialize(tagBytes, len, buffer);
    }


    /**
     * Deserialize a byte[] that contains a 'tree' of {@link TlvObject}'s.
     *
     * @param buffer with serialized 'sub'-elements. Requires the serialized buffer to be valid according to the rules.
     * @return the parsed object, or null if the buffer contains no object.
     * @throws IllegalArgumentException if the buffer is null or empty.
     */
    public static TlvObject deserialize(byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("The raw buffer must not be null.");
        }
        if (buffer.length == 0) {
            throw new IllegalArgumentException("The raw buffer must have a length > 0.");
        }
        return TlvObject.deserialize(ByteBuffer.wrap(buffer));
    }

    private static int parseLen(ByteBuffer buffer) {
        int len = 0;
        byte lenByte = buffer.get();
        // Despite its name, the flag is true when bit 8 is set, meaning the long form. Example:
        // 0x81 0xC8 gives one length byte and the value 200.
        boolean isLenLTLE128 = (lenByte & ~MASK_LEN_VALUE_LOWER_THAN_127) == MASK_LEN_INDICATOR_GREATER_127;
        if (!isLenLTLE128) {
            // Short form: 0x05 means five content bytes.
            len = lenByte & MASK_LEN_VALUE_LOWER_THAN_127;
        } else {
            // not less than 128. Then the lower 7 bits of this byte tell how many bytes
            // follow for the len.
            byte numberOfLenBytes = (byte) (lenByte & MASK_LEN_VALUE_LOWER_THAN_127);
            // parse the number of bytes and do the math
            for (int i = 0; i < numberOfLenBytes; i++) {
                // mask the byte to avoid sign extension when or-ing it in.
                len = ((len << 8) & (~0xFF));
                lenByte = buffer.get();
                len |= (lenByte & 0xFF);
            }
        }
        if (len < 0) {
            throw new IllegalStateException("The parsed length should never be smaller than 0: " + ByteHelper.toHexString(len));
        }
        return len;
    }

    /**
     * @param firstByte the byte where we know that bits 0-4 have the tag number in them.
     * @param buffer    the buffer with the rest of the bytes of the 'source' byte array.
     * @return the parsed 'tag' buffer. Will parse as many bytes from the buffer that were required to
     * calculate the result ... but no more.
     */
    private static byte[] parseTagBytes(byte firstByte, ByteBuffer buffer) {
        boolean requiresFollowingTagBytes = ((firstByte & MASK_TAG_NUMBER) == MASK_TAG_NUMBER);
        if (!requiresFollowingTagBytes) {
            // nice, straight-forward, only one byte.
            return new byte[]{firstByte};
        } else {
            // bad luck. the tag is >=31 on the 0x1F mask (= number > 30). Therefore we
            // have to see all consecutive bytes with '1' on the MASK_TAG_NEXT areas.
            // -1, because the first byte has already been read from the buffer
            int offset = buffer.position() - 1;
            // Consumes bytes until one has bit 8 clear; that last byte is part of the tag.
            // Example: 9F 02 gives two tag bytes.
            while ((buffer.get() & MASK_TAG_NEXT) != 0) {
                ;
            }
            int numberOfTagBytes = buffer.position() - offset; // we did walk 1 byte pas all bytes that belong to the tag.
            byte[] parsedBytes = new byte[numberOfTagBytes];
            System.arraycopy(buffer.array(), offset, parsedBytes, 0, parsedBytes.length);
            return parsedBytes;
        }
    }

    private static int parseTagNumber(byte firstByte, ByteBuffer buffer) {
        int result;
        result = (firstByte & MASK_TAG_NUMBER);
        boolean requiresFollowingTagBytes = (result == MASK_TAG_NUMBER);
        if (!requiresFollowingTagBytes) {
            return result;
        }
        byte thenextByte = 0;
        // the tag number is made up only from the following bytes
        result = 0;
        // bad luck. the tag is >=31 on the 0x1F mask (= number > 30). Therefore we
        // have to see all consecutive bytes with '1' on the MASK_TAG_NEXT areas.
        do {
            thenextByte = buffer.get();
            result <<= 7;
            // Each following byte adds seven bits. Example: 9F 81 01 gives (1 << 7) | 1 = 129.
            result = result & 0xFFFFFF80;
            result |= (thenextByte & MASK_TAG_NEXT_VAL);
        } while ((thenextByte & MASK_TAG_NEXT) != 0);
        return result;
    }

    /**
     * Builds the BER length bytes for the given content length.
     *
     * @param lenOfContent the length of the content.
     * @return the bytes encoding the length.
     */
    byte[] buildLenBytes(int lenOfContent) {
        // Holds up to four little-endian bytes of an int length; they are reversed into big-endian
        // below.
        ByteBuffer bb = ByteBuffer.allocate(5);
        byte[] result;
        // Up to 127 fits in one byte; a negative input also takes this path and is masked.
        if (lenOfContent <= MASK_LEN_VALUE_LOWER_THAN_127) {
            result = new byte[1];
            result[0] = (byte) (lenOfContent & MASK_LEN_VALUE_LOWER_THAN_127);
            return result;
        }
        byte byteCtr = 0;
        do {
            byte actLenContent = (byte) (lenOfContent & 0x000000FF);
            bb.put(actLenContent);
            lenOfContent >>= 8;
            // Masking after the shift keeps a negative value from repeating forever on sign
            // extension.
            lenOfContent = lenOfContent & 0x00FFFFFF;
            byteCtr++;// will count the number of bytes needed.
        } while (lenOfContent != 0);
        // length of the length, will prefix the real length.
        result = new byte[byteCtr + 1];
        // Example: 300 gives 0x82 0x01 0x2C, a prefix byte giving the count, followed by
        // big-endian bytes.
        result[0] = byteCtr;
        result[0] &= MASK_LEN_VALUE_LOWER_THAN_127;
        result[0] |= MASK_LEN_INDICATOR_GREATER_127;
        // push the constructed bytes from the allocated ByteBuffer in the
        // correct order into the bytes returned.
        for (int i = 0; i < byteCtr; i++) {
            result[i + 1] = bb.array()[byteCtr - i - 1];
        }
        return result;
    }

    /**
     * @param cla      the CLASS_BITS_xxx as on the top of this class.
     * @param tagValue the value like in the ISO7816 standard.
     * @return the bytes representing the tag.
     */
    byte[] buildTagBytes(byte cla, int tagValue) {
        byte firstByte = 0;
        // set the CLA bits with the mask.
        firstByte = (byte) (cla << 6 & MASK_TAG_CLA_BITS);
        // constructed or primitive?
        if (isConstructed()) {
            firstByte |= MASK_TAG_TYPE_CONSTRUCTED;
        }
        // create the byte[], now decide what the correct 'tag number' part of the first byte is.
        if (tagValue < 31) {
            // ok, one byte will sufficient
            return new byte[]{(byte) (firstByte | (tagValue & MASK_TAG_NUMBER))};
        }
        // The rest of the tagValue is converted in a 7-bit group manner.
        // only 7 bits per byte needed, because the 8th bit (MSB) in every byte except the last is consumed.
        // Each of the consecutive bytes that follow is setting its MSB if there are other bytes following.
        //
        // >= 31: one bits for following bytes.
        firstByte |= MASK_TAG_NUMBER;
        ByteBuffer bb = ByteBuffer.allocate(5);
        byte tagByteCtr = 0;// will work as index for the bytes string
        do {
            byte actTagContent = (byte) (tagValue & ~MASK_TAG_NEXT);
            bb.put(actTagContent);
            tagValue >>= 7;
            // Clearing the top bits after the shift ends the loop even for a negative tagValue.
            tagValue &= 0x01FFFFFF;
            tagByteCtr++;
        } while (tagValue != 0);
        byte[] result = new byte[tagByteCtr + 1];
        result[0] = firstByte;
        // push the constructed bytes from the allocated ByteBuffer in the
        // correct order into the bytes returned.
        for (int i = 0; i < tagByteCtr; i++) {
            result[i + 1] = bb.array()[tagByteCtr - i - 1];
            // Bit 8 is set on every byte except the last. Example: 129 gives 1F 81 01 with class 0
            // and a primitive tag.
            if (i < tagByteCtr - 1) {
                // set the 'more bytes follow (increase tag bytes)' MSB
                result[i + 1] |= MASK_TAG_NEXT;
            }
        }
        return result;
    }

    public byte getCla() {
        byte cla = tagBytes[0];
        cla &= MASK_TAG_CLA_BITS;
        // The right shift sign-extends the byte, so the final mask is needed to keep the result in
        // 0..3.
        cla >>= 6;
        cla &= 0x03;// must be 0x00, 0x01, 0x02 or 0x03.
        return cla;
    }

    /**
     * @param compare must not be null.
     */
    public boolean hasThisTag(byte[] compare) {
        if (compare == null) {
            throw new IllegalArgumentException("'compare' must not be null.");
        }
        return Arrays.equals(this.getTagBytes(), compare);
    }

    /**
     * @return true if a serialization is currently cached.
     */
    public boolean hasCachedSerialization() {
        return this.cacheSerialization != null;
    }

    @Override
    public String toString() {
        return "TlvObject" + "{tagBytes=" + ByteHelper.toHexString(getTagBytes()) + ", cacheSerialization=" + ByteHelper.toHexString(this.cacheSerialization) + "}";
    }

    public boolean isConstructed() {
        return this instanceof ConstructedTlv;
    }

    public boolean isPrimitive() {
        return this instanceof PrimitiveTlv;
    }

    public byte[] getTagBytes() {
        return tagBytes;
    }

    abstract protected int getLen();

    public abstract byte[] serialize();


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TlvObject object = (TlvObject) o;

        // Content is compared through the serialization, so a cached serialization makes no
        // difference; hashCode uses only the tag bytes.
        if (!Arrays.equals(serialize(), object.serialize())) return false;
        if (!Arrays.equals(tagBytes, object.tagBytes)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tagBytes != null ? Arrays.hashCode(tagBytes) : 0;
        return result;
    }
}
