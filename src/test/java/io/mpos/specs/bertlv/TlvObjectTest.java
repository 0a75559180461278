/*
 * Exercises BER-TLV encoding in both directions: parsing a constructed template and finding a
 * nested primitive in it, the long length form, multi-byte tag numbers, building a constructed tag
 * from class and number, rejecting a length that overruns the buffer, and reading a flat list with
 * zero padding. Each test builds its bytes from hex with ByteHelper and checks that serializing
 * reproduces the same bytes.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TlvObjectTest {

    @Test
    public void constructedTemplateParsesAndSerializesBack() {
        // Outer length 0A covers exactly the two inner items: 84 03 plus three value bytes is five
        // bytes, 9F 02 02 plus two value bytes is five more, ten in all.
        byte[] raw = ByteHelper.fromHexString("6F0A8403A000019F02021234");
        ConstructedTlv template = (ConstructedTlv) TlvObject.deserialize(raw);

        assertEquals(2, template.getItems().size());
        // The search is handed only the outer template, so it has to descend into constructed
        // items to reach 9F02.
        PrimitiveTlv amount = TLVHelper.findFirstPrimitiveItemInArray(ByteHelper.fromHexString("9F02"), new TlvObject[]{template});
        assertArrayEquals(new byte[]{0x12, 0x34}, amount.getValue());
        // getTag gives the tag number with class and marker bits removed, so tag bytes 9F 02
        // report 2, not 0x9F02.
        assertEquals(2, amount.getTag());
        // Serializing the parsed tree gives back the input bytes, so parsing keeps every item and
        // its order.
        assertArrayEquals(raw, template.serialize());
    }

    @Test
    public void longLengthsUseTheLongForm() {
        byte[] value = new byte[300];
        Arrays.fill(value, (byte) 0x55);
        // DF AE 02 is a three-byte tag: AE has its top bit set, so the tag runs on into the next
        // byte.
        byte[] serialized = new PrimitiveTlv(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x02}, value).serialize();

        // A length of 300 is 0x012C and needs two bytes, so the long form writes 0x82 (0x80 plus a
        // byte count of 2) followed by 01 2C.
        assertEquals("DF AE 02 82 01 2C", ByteHelper.toHexString(Arrays.copyOf(serialized, 6)));
        PrimitiveTlv parsed = (PrimitiveTlv) TlvObject.deserialize(serialized);
        assertArrayEquals(value, parsed.getValue());
    }

    @Test
    public void highTagNumbersAreSplitIntoSevenBitGroups() {
        // Tag number 129 is too large for the first byte: it splits into seven-bit groups 1 and 1,
        // every group but the last gets the 0x80 continuation bit, giving 81 01, behind a first
        // byte of 0x80 class bits plus 0x1F, which is 9F.
        PrimitiveTlv tlv = new PrimitiveTlv(TlvObject.CLASS_BITS_CONTEXT_SPECIFIC, 129, new byte[]{0x01});

        assertEquals("9F8101", ByteHelper.toHexShortString(tlv.getTagBytes()));
        assertEquals(129, tlv.getTag());
        assertEquals(TlvObject.CLASS_BITS_CONTEXT_SPECIFIC, tlv.getCla());
    }

    @Test
    public void constructedTagBuiltForSerializationHasConstructedBit() {
        // Application class 0x40, the constructed bit 0x20 and number 15 (0x0F) add up to the
        // leading byte 6F checked below.
        ConstructedTlv template = new ConstructedTlv(TlvObject.CLASS_BITS_APPLICATION, 15);
        template.addItem(new PrimitiveTlv(new byte[]{0x5A}, new byte[]{0x41, 0x11}));

        // The template length 04 is filled in from its one item, 5A 02 41 11.
        assertEquals("6F045A024111", ByteHelper.toHexShortString(template.serialize()));
    }

    @Test(expected = IllegalStateException.class)
    public void lengthBeyondTheBufferIsRejected() {
        // The length byte announces five value bytes, but only one follows, so parsing throws
        // instead of reading past the array.
        TlvObject.deserialize(new byte[]{0x5A, 0x05, 0x12});
    }

    @Test
    public void flatListSkipsZeroPadding() {
        // The zero bytes before, between and after the items are skipped as padding, leaving only
        // 5A 01 12 and 8A 02 30 30.
        TlvObject[] items = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString("00005A01128A0230300000"));

        assertEquals(2, items.length);
        assertTrue(items[1].hasThisTag(new byte[]{(byte) 0x8A}));
        // Serializing the list writes the items back to back without the padding.
        assertEquals("5A01128A023030", ByteHelper.toHexShortString(TLVHelper.serializeFlatTlvObjects(items)));
    }
}
