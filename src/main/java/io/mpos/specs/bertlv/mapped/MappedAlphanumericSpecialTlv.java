/*
 * Abstract base for ASCII text values that may include special characters. The type set here makes
 * getValueAsString return the decoded text without filtering.
 */
package io.mpos.specs.bertlv.mapped;

public abstract class MappedAlphanumericSpecialTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericSpecialTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_SPECIAL;
    }

    protected MappedAlphanumericSpecialTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_SPECIAL;
    }

}
