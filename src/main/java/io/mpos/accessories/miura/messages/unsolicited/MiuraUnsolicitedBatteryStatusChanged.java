/*
 * Builds a typed view of an unsolicited battery status message from a generic MiuraResponse. wrap
 * runs the constructor, which validates the base response and then copies out the battery status
 * and, when its tag is present, the battery percentage.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.tlv.BatteryLevelTlv;
import io.mpos.accessories.miura.tlv.BatteryStatusTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;

public class MiuraUnsolicitedBatteryStatusChanged extends MiuraResponse {
    private byte batteryLevel = 66;
    /**
     * Stays -1 when the percentage tag cannot be read, so callers can tell a missing percentage
     * apart from a real value.
     */
    private int batteryPercentage = -1;

    private MiuraUnsolicitedBatteryStatusChanged(final MiuraResponse baseResponse) throws MiuraResponseException {
        super(baseResponse);
        this.validate();
        // An exception here is not caught, so a message without a readable status tag makes wrap
        // fail.
        this.batteryLevel = BatteryStatusTlv.fromTlv(this.requirePrimitive((BatteryStatusTlv.tag))).getBatteryStatus();
        try {
            this.batteryPercentage = BatteryLevelTlv.fromTlv(this.requirePrimitive((BatteryLevelTlv.tag))).getBatteryLevel();
        } catch (MiuraResponseException e) {
            // intentionally swallow
        }
    }

    public static MiuraUnsolicitedBatteryStatusChanged wrap(final MiuraResponse baseResponse) throws MiuraResponseException {
        return new MiuraUnsolicitedBatteryStatusChanged(baseResponse);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, BatteryStatusTlv.tag};
    }

    public final byte getBatteryLevel() {
        return this.batteryLevel;
    }

    public final int getBatteryPercentage() {
        return batteryPercentage;
    }
}
