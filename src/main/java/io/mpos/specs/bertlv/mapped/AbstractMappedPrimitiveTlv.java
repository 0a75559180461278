/*
 * Base for primitive TLV nodes that carry a data-type code saying how the raw value bytes are
 * rendered as text. Subclasses set dataType in their constructors. getValueAsString and toString
 * both pass that code to internalToString, which picks a decoding from EnDecodeHelper or
 * ByteHelper. toString swallows any decoding failure, so a node whose type is unset or unknown can
 * still be printed.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public abstract class AbstractMappedPrimitiveTlv extends PrimitiveTlv {

    /**
     * The codes fall into ranges: text kinds below 16, binary kinds from 16, numeric kinds from
     * 32, and the variable kind at 48.
     */
    public static final int DATA_TYPE_UNKNOWN_OR_UNDEFINED = 0;
    public static final int DATA_TYPE_ALPHABETIC = 1;
    public static final int DATA_TYPE_ALPHANUMERIC = 2;
    public static final int DATA_TYPE_ALPHANUMERIC_SPECIAL = 3;
    public static final int DATA_TYPE_ALPHANUMERIC_ISO_LATIN1 = 4;

    public static final int DATA_TYPE_BINARY = 16;
    public static final int DATA_TYPE_BINARY_NUMERIC = 17;
    public static final int DATA_TYPE_BINARY_HEX = 18;

    public static final int DATA_TYPE_NUMERIC = 32;
    public static final int DATA_TYPE_NUMERIC_COMPRESSED = 33;

    public static final int DATA_TYPE_VARIABLE = 48;

    /**
     * These constructors leave it at 0 (unknown), so a subclass must overwrite it; otherwise
     * getValueAsString throws.
     */
    protected int dataType = 0;

    @Deprecated
    protected AbstractMappedPrimitiveTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
    }

    protected AbstractMappedPrimitiveTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
    }

    public int getDataType() {
        return dataType;
    }

    public abstract String getDescription();

    public String getValueAsString() {
        return internalToString(getDataType());
    }

    /**
     * This is a string representation relying on the known possible implementation of the value.
     *
     * @return String representation
     */
    protected String internalToString(int dataType) {

        // Null and empty values return before the type switch, so even an unknown dataType yields
        // null or "" here.
        if (getValue() == null) {
            return null;
        }

        if (getValue().length == 0) {
            return "";
        }

        switch (dataType) {
            case DATA_TYPE_NUMERIC:
                // The value is read as hex digits, then leading zeros are stripped, then any
                // non-numeric characters. For example, the six-byte amount 00 00 00 00 12 34
                // becomes "1234".
                return EnDecodeHelper.removeAllExceptNumeric(EnDecodeHelper.removeLeadingZeros(EnDecodeHelper.fromHex(getValue())));
            case DATA_TYPE_NUMERIC_COMPRESSED:
                // Compressed numerics are padded with F nibbles at the end, and those are cut
                // here, so 12 34 5F reads as "12345".
                return EnDecodeHelper.removeTrailingFs(EnDecodeHelper.fromHex(getValue()));
            case DATA_TYPE_ALPHANUMERIC:
                return EnDecodeHelper.removeAllExceptAlphanumeric(EnDecodeHelper.fromAscii(getValue()));
            case DATA_TYPE_ALPHANUMERIC_SPECIAL:
                return EnDecodeHelper.fromAscii(getValue());
            case DATA_TYPE_ALPHANUMERIC_ISO_LATIN1:
                return EnDecodeHelper.fromISOLatin1(getValue());
            case DATA_TYPE_ALPHABETIC:
                return EnDecodeHelper.removeAllExceptAlphabetic(EnDecodeHelper.fromAscii(getValue()));
            case DATA_TYPE_BINARY:
            case DATA_TYPE_BINARY_HEX:
            case DATA_TYPE_BINARY_NUMERIC:
            case DATA_TYPE_VARIABLE:
                // Nothing specific: just output as it is.
                return ByteHelper.toHexShortString(getValue());

            // An unset type ends here in an exception, which toString catches and replaces with a
            // fixed message.
            case DATA_TYPE_UNKNOWN_OR_UNDEFINED:
            default:
                throw new IllegalArgumentException("Cannot handle dataType: " + dataType);
        }
    }

    @Override
    public String toString() {
        String unknown = ", no string representation possible";
        try {
            unknown = ", string representation: " + internalToString(getDataType());
        } catch (Exception e) {
            // Do nothing. Just parse as far as possible.
        }

        return "AbstractMappedPrimitiveTlv{" +
                getDescription() +
                ", tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", dataType=" + dataType + unknown +
                ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
                '}';
    }
}
