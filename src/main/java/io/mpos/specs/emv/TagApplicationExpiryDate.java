/*
 * Builds and reads the 5F24 expiry date element, held as three BCD bytes for year, month and day.
 * Dates come in either as six-digit yyMMdd strings or as Date objects formatted with a shared
 * formatter. getYY, getMM and getDD each decode one byte, and getExpiryDate joins them back into
 * zero-padded text.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagApplicationExpiryDate extends MappedNumericTlv {

    /**
     * SimpleDateFormat is not thread-safe, so create(Date) locks on this shared instance while
     * formatting.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    public static int TAG = 0x5F24;
    public static int FIXED_LENGTH = 3;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationExpiryDate(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagApplicationExpiryDate create(String date) {
        if (date.length() != 6) {
            throw new IllegalArgumentException("The date string must have a length of 6");
        }
        // Only the length is checked before packing; "251231" packs to 25 12 31.
        return new TagApplicationExpiryDate(EnDecodeHelper.toHex(date));
    }

    public static TagApplicationExpiryDate create(Date date) {
        synchronized (DATE_FORMAT) {
            return create(DATE_FORMAT.format(date));
        }
    }

    public static TagApplicationExpiryDate wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }

        return new TagApplicationExpiryDate(primitiveTlv.getValue());
    }

    /**
     * Each getter decodes a single byte at a fixed index, so the value must hold at least three
     * bytes; wrap requires exactly three.
     */
    public int getDD() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{value[2]});
    }

    @Override
    public String getDescription() {
        return "Date after which application expires";
    }

    /**
     * Zero-padding restores two digits per field, so the bytes 05 01 09 give "050109" rather than
     * "519".
     */
    public String getExpiryDate() {
        return String.format("%02d", getYY()) +
                String.format("%02d", getMM()) +
                String.format("%02d", getDD());
    }

    public int getMM() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{value[1]});
    }

    public int getYY() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{value[0]});
    }

}
