/*
 * Builds a key/value table from the key-value-pair TLVs of a validated Miura response and answers
 * lookups by DeviceInfoField. Pairs whose key cannot be read are dropped. Pairs whose value cannot
 * be read are stored with a null value.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.KeyValueKeyTlv;
import io.mpos.accessories.miura.tlv.KeyValuePairTlv;
import io.mpos.accessories.miura.tlv.KeyValueValueTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.HashMap;
import java.util.Map;

public class MiuraResponseGetDeviceInfo extends MiuraResponse {

    private Map deviceInfo = new HashMap<>();

    private MiuraResponseGetDeviceInfo(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        for (TlvObject keyValuePairObj : this.findAll(KeyValuePairTlv.tag)) {
            // Declared outside the try so the catch can still record a key that was read before
            // the value lookup failed.
            String key = null;
            try {
                KeyValueKeyTlv keyTlv = KeyValueKeyTlv.fromTlv(requirePrimitiveIn(keyValuePairObj, KeyValueKeyTlv.tag));
                key = keyTlv.getValueAsString();
                KeyValueValueTlv valueTlv = KeyValueValueTlv.fromTlv(requirePrimitiveIn(keyValuePairObj, KeyValueValueTlv.tag));

                String value = valueTlv.getValueAsString();

                if (key != null && value != null) {
                    this.deviceInfo.put(key, value);
                }
            } catch (MiuraResponseException ex) {
                if (key != null) {
                    this.deviceInfo.put(key, null);
                }
            }
        }
    }

    public static MiuraResponseGetDeviceInfo wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetDeviceInfo(response);
    }

    /**
     * Returns null both when the field never appeared and when it appeared with an unreadable
     * value; the HashMap keeps the last value for a repeated key.
     */
    public final String getDeviceInfoValue(DeviceInfoField field) {
        if (deviceInfo.containsKey(field.name)) {
            return (String) deviceInfo.get(field.name);
        }
        return null;
    }

}
