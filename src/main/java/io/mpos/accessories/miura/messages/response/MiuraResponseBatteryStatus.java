/*
 * Turns a generic Miura response into a battery reading. After validate(), the required
 * battery-status TLV supplies the status byte and an optional battery-level TLV supplies the
 * level. The constructor is private, so callers obtain instances only through wrap.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.BatteryLevelTlv;
import io.mpos.accessories.miura.tlv.BatteryStatusTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;

public class MiuraResponseBatteryStatus extends MiuraResponse {

    private byte batteryStatus = (byte) 0x42;
    /**
     * Stays -1 when the response carries no battery-level TLV, so callers can tell an absent level
     * from a reported one.
     */
    private int batteryLevel = -1;

    private MiuraResponseBatteryStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        // Unlike the level lookup below, this lookup is not guarded, so a response without the
        // status TLV makes wrap throw.
        BatteryStatusTlv batteryLevelTags = BatteryStatusTlv.fromTlv(this.requirePrimitive(BatteryStatusTlv.tag));
        this.batteryStatus = batteryLevelTags.getBatteryStatus();
        try {
            BatteryLevelTlv batteryLevelTlv = BatteryLevelTlv.fromTlv(this.requirePrimitive(BatteryLevelTlv.tag));
            this.batteryLevel = batteryLevelTlv.getBatteryLevel();
        } catch (MiuraResponseException ex) {
            // the battery level is optional
        }
    }

    public static MiuraResponseBatteryStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseBatteryStatus(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, BatteryStatusTlv.tag};
    }

    public final byte getBatteryStatus() {
        return batteryStatus;
    }

    public final int getBatteryLevel() {
        return batteryLevel;
    }

}
