/*
 * Abstract base for raw binary values. The type set here makes getValueAsString show the bytes as
 * a short hex string.
 */
package io.mpos.specs.bertlv.mapped;

public abstract class MappedBinaryTlv extends AbstractMappedPrimitiveTlv {

    protected MappedBinaryTlv(byte tag, int length, byte[] value) {
        super(tag, length, value);
        this.dataType = DATA_TYPE_BINARY;
    }

    protected MappedBinaryTlv(byte[] tagBytes, byte[] value) {
        super(tagBytes, value);
        this.dataType = DATA_TYPE_BINARY;
    }

}
