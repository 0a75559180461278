/*
 * Abstract base for ASCII text values. The type set here makes getValueAsString drop every
 * character that is not a letter or a digit.
 */
package io.mpos.specs.bertlv.mapped;

public abstract class MappedAlphanumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC;
    }

    protected MappedAlphanumericTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC;
    }

}
