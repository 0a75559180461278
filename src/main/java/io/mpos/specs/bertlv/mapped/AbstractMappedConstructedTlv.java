/*
 * Base for constructed TLV nodes that hold child items, with subclasses supplying a readable
 * description. toString combines that description with the hex tag, the cached serialization and
 * each child's own toString, one child per line.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;

public abstract class AbstractMappedConstructedTlv extends ConstructedTlv {

    public AbstractMappedConstructedTlv(byte tag, int length) {
        super(tag, length);
    }

    public AbstractMappedConstructedTlv(byte[] value) {
        super(value);
    }

    public abstract String getDescription();

    @Override
    public String toString() {
        // The text stays "none" when the child list is null or empty, so the output never shows an
        // empty pair of brackets.
        String items = "none";
        if (this.items != null && this.items.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for (TlvObject item : this.items) {
                builder.append(item.toString());
                builder.append("\n");
            }

            items = builder.toString();
        }
        return "ConstructedTlv{" +
                getDescription() +
                ", tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
                ", items=[" + items +
                "]}";
    }
}
