/*
 * Concrete primitive TLV for text in the ISO 8859-1 code table. Both constructors set the type, so
 * getValueAsString decodes with fromISOLatin1 instead of ASCII.
 */
package io.mpos.specs.bertlv.mapped;

public class MappedAlphaNumericISOLatin1Tlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphaNumericISOLatin1Tlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_ISO_LATIN1;
    }

    protected MappedAlphaNumericISOLatin1Tlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_ISO_LATIN1;
    }

    @Override
    public String getDescription() {
        return "Generic Alpha Numeric Tag encoded with Code table Latin1 from ISO-8859";
    }

}
