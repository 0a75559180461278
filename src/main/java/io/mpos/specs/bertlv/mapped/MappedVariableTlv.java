/*
 * Abstract base for values whose format varies. Both constructors set the binary type, so
 * getValueAsString shows the bytes as hex.
 */
package io.mpos.specs.bertlv.mapped;

public abstract class MappedVariableTlv extends AbstractMappedPrimitiveTlv {

    protected MappedVariableTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_BINARY;
    }

    protected MappedVariableTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_BINARY;
    }

}
