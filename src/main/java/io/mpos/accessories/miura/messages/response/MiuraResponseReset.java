/*
 * Parses a reset reply from a Miura device into its serial number, OS version, OS type and MPI
 * version. After validate(), the interface device serial number tag must be present. Every
 * constructed reset-version item then supplies an identifier and a value, and the upper-cased
 * suffix of the identifier decides which field the value fills.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.MiuraIdentifierTlv;
import io.mpos.accessories.miura.tlv.MiuraValueTlv;
import io.mpos.accessories.miura.tlv.ResetVersionItemTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagInterfaceDeviceSerialNumber;

public class MiuraResponseReset extends MiuraResponse {

    /**
     * Stays -1 when no identifier ending in OS is found; otherwise it is 0 for a PRODOS suffix and
     * 1 for any other OS suffix.
     */
    private int osType = -1;
    private String serialNumber = null;
    private String osVersion = null;
    private String mpiVersion = null;

    private MiuraResponseReset(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();

        TagInterfaceDeviceSerialNumber tagInterfaceDeviceSerialNumber = TagInterfaceDeviceSerialNumber.wrap(this.requirePrimitive(TagInterfaceDeviceSerialNumber.TAG_BYTES));

        this.serialNumber = tagInterfaceDeviceSerialNumber.getValueAsString();

        for (TlvObject resetVersionObj : this.findAll(ResetVersionItemTlv.tag)) {
            if (resetVersionObj instanceof ConstructedTlv) {
                ResetVersionItemTlv resetVersionItemTlv = ResetVersionItemTlv.fromTlv((ConstructedTlv) resetVersionObj);
                MiuraIdentifierTlv identifierTlv = MiuraIdentifierTlv.fromTlv(this.requirePrimitiveIn(resetVersionItemTlv, MiuraIdentifierTlv.tag));
                MiuraValueTlv valueTlv = MiuraValueTlv.fromTlv(this.requirePrimitiveIn(resetVersionItemTlv, MiuraValueTlv.tag));
                // Both strings are upper-cased, so suffix matching ignores case and the stored
                // versions are upper case.
                String identifier = identifierTlv.getValueAsString().toUpperCase();
                String value = valueTlv.getValueAsString().toUpperCase();
                // The MPI test runs first. For example, "X-PRODOS" ends with OS and sets osType 0,
                // while "X-OS" sets osType 1. A later matching item overwrites an earlier one.
                if (identifier.endsWith("MPI")) {
                    this.mpiVersion = value;
                } else if (identifier.endsWith("OS")) {
                    this.osVersion = value;
                    this.osType = identifier.endsWith("PRODOS") ? 0 : 1;
                }
            }
        }
    }

    public static MiuraResponseReset wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseReset(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, TagInterfaceDeviceSerialNumber.TAG_BYTES};
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final String getOsVersion() {
        return osVersion;
    }

    public final String getMpiVersion() {
        return mpiVersion;
    }

    public final int getOsType() {
        return osType;
    }

}
