/*
 * Reads contactless kernel hash entries from a Miura response into a map from kernel identifier to
 * its version-tag string. Each constructed kernel-hash item must hold an identifier and a version
 * primitive. Primitive TLVs with that tag are ignored.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.KernelHashItemTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.MiuraIdentifierTlv;
import io.mpos.accessories.miura.tlv.MiuraVersionTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Map;
import java.util.TreeMap;

public class MiuraResponseGetContactlessKernelHashValues extends MiuraResponse{

    /**
     * TreeMap keeps entries sorted by identifier, and a duplicate identifier overwrites the
     * earlier entry.
     */
    private Map kernelHashValues = new TreeMap();

    private MiuraResponseGetContactlessKernelHashValues(MiuraResponse response) throws MiuraResponseException {
        super(response);

        // validate() is skipped only when the payload is exactly 20 bytes; any other length,
        // including an empty payload, is validated before parsing.
        if (response.getData().length != 20) {
            this.validate();
        }

        for (TlvObject kernelHashTlv: this.findAll(KernelHashItemTlv.tag)) {
            if (kernelHashTlv instanceof ConstructedTlv) {
                KernelHashItemTlv kernelHashItemTlv = KernelHashItemTlv.fromTlv((ConstructedTlv) kernelHashTlv);
                MiuraIdentifierTlv identifierTlv = MiuraIdentifierTlv.fromTlv(this.requirePrimitiveIn(kernelHashItemTlv, MiuraIdentifierTlv.tag));
                MiuraVersionTlv versionTlv = MiuraVersionTlv.fromTlv(this.requirePrimitiveIn(kernelHashItemTlv, MiuraVersionTlv.tag));
                this.kernelHashValues.put(identifierTlv.getValueAsString(), versionTlv.getValueAsString());
            }
        }
    }

    public static MiuraResponseGetContactlessKernelHashValues wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetContactlessKernelHashValues(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, KernelHashItemTlv.tag};
    }

    /**
     * Returns the live internal map, not a copy.
     */
    public final Map getKernelHashValues() {
        return kernelHashValues;
    }

}
