/*
 * Writes a TLV tree to the debug log, one line per tag, indented two spaces per nesting level. A
 * constructed item logs its tag in hex and then its children one level deeper. A primitive item
 * logs its tag in hex followed by its value decoded as US-ASCII.
 */
package io.mpos.specs.helper;

import io.mpos.shared.helper.Log;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

public class TagLogHelper {

    private static String indent(int depth) {
        char[] seq = new char[2 * depth];  // two spaces per level
        Arrays.fill(seq, ' ');
        return new String(seq);
    }

    /**
     * A null root logs nothing. Otherwise the walk starts at depth 0 with no indentation.
     */
    public static void logFullTlv(String localTag, TlvObject item) {
        if (item != null) {
            logFullTlv(localTag, item, 0);
        }
    }

    private static void logFullTlv(String localTag, TlvObject item, int depth) {
        if (item instanceof ConstructedTlv) {
            if (item.getTagBytes() != null)
                // a ConstructedTlv without tag bytes has no tag of its own, so only its children are printed
                Log.d(localTag, indent(depth) + ByteHelper.toHexString(item.getTagBytes()));
            ConstructedTlv constructedTlv = (ConstructedTlv) item;
            for (TlvObject child : constructedTlv.getItems()) {
                logFullTlv(localTag, child, depth + 1);
            }
        } else {
            PrimitiveTlv primitiveTlv = (PrimitiveTlv) item;
            // The value is always decoded as US-ASCII, whatever the tag, so binary values appear
            // as their byte-by-byte character decoding.
            Log.d(localTag, indent(depth) + ByteHelper.toHexString(item.getTagBytes()) + " " + EnDecodeHelper.fromAscii(primitiveTlv.getValue()));
        }
    }
}
