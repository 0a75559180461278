/*
 * Collects the configuration items of a Miura response into a map keyed by identifier. After
 * validate(), every TLV carrying the configuration-item tag is visited. Each constructed item must
 * contain both an identifier and a value primitive, and their string forms become one map entry.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ConfigurationItemTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.MiuraIdentifierTlv;
import io.mpos.accessories.miura.tlv.MiuraValueTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Map;
import java.util.TreeMap;

public class MiuraResponseGetConfiguration extends MiuraResponse {

    /**
     * A TreeMap, so getConfiguration iterates in identifier string order; a repeated identifier
     * keeps the last value seen.
     */
    private final Map configuration = new TreeMap<>();

    private MiuraResponseGetConfiguration(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        for (TlvObject configurationItemObject : this.findAll(ConfigurationItemTlv.tag)) {
            // Primitive TLVs with the item tag are skipped silently, while a constructed item
            // missing either child makes the whole wrap fail.
            if (configurationItemObject instanceof ConstructedTlv) {
                ConfigurationItemTlv configurationItemTlv = ConfigurationItemTlv.fromTlv((ConstructedTlv) configurationItemObject);
                MiuraIdentifierTlv identifierTlv = MiuraIdentifierTlv.fromTlv(this.requirePrimitiveIn(configurationItemTlv, MiuraIdentifierTlv.tag));
                MiuraValueTlv valueTlv = MiuraValueTlv.fromTlv(this.requirePrimitiveIn(configurationItemTlv, MiuraValueTlv.tag));
                this.configuration.put(identifierTlv.getValueAsString(), valueTlv.getValueAsString());
            }
        }
    }

    public static MiuraResponseGetConfiguration wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetConfiguration(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, ConfigurationItemTlv.tag};
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public final Map getConfiguration() {
        return configuration;
    }

}
