package io.mpos.accessories.miura.chain;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.messages.apdu.GetDeviceInfoCommand;
import io.mpos.accessories.miura.messages.response.DeviceInfoField;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetDeviceInfo;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.TwoValueHolder;

/**
 * Fetch accessory and its serial number information, and return that information in
 * a {@link TwoValueHolder} holder.
 * <pre>
 * the first value holds the {@link String} with the accessory's serial number
 * the second value holds the {@link AccessoryType} detected from the device's reported hardware version
 * </pre>
 *
 * Start command: {@link GetDeviceInfoCommand}
 * Valid response: {@link MiuraResponseGetDeviceInfo}
 *
 */
public final class DeviceInfoOperation extends AbstractChainHandler {

    private final GenericOperationSuccessFailureListener resultListener;

    public DeviceInfoOperation(MiuraPaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener resultListener) {
        super(paymentAccessory, null);
        this.resultListener = resultListener;
    }

    @Override
    protected final void onError(DefaultMposError defaultMposError) {
        if (resultListener != null) {
            resultListener.onOperationFailure(this, defaultMposError);
        }
    }

    @Override
    public final Class[] getHandledClasses() {
        return new Class[] {
                MiuraResponseGetDeviceInfo.class
        };
    }

    @Override
    public final void start() {
        GetDeviceInfoCommand deviceInfoCommand = new GetDeviceInfoCommand();
        io.mpos.accessories.miura.messages.FramedCommand frames = deviceInfoCommand.toFrames();

        // Sent without the extra flag, unlike the configuration and hash requests.
        accessory.sendData(frames.serialize());
    }

    @Override
    public final void handleResponse(MiuraResponse m) {
        if (m instanceof MiuraResponseGetDeviceInfo) {

            if (!isSuccess(m)) {
                failWithAccessoryError();
                return;
            }

            MiuraResponseGetDeviceInfo response = (MiuraResponseGetDeviceInfo) m;
            // The serial number may be absent and stay null in the result.
            String serialNumber = response.getDeviceInfoValue(DeviceInfoField.SERIAL);
            if (serialNumber != null) {
                // Dashes are removed, so A-12-3 becomes A123.
                serialNumber = serialNumber.replace("-","");
            }

            AccessoryType accessoryType = AccessoryType.UNKNOWN;
            String hardwareVersion = response.getDeviceInfoValue(DeviceInfoField.HARDWARE);
            if (hardwareVersion != null) {
                // The hardware version is matched by prefix, so M010 followed by any suffix counts
                // as M010; M006 maps to the Shuttle type.
                if (hardwareVersion.startsWith("M010")) {
                    accessoryType = AccessoryType.MIURA_M010;
                } else if (hardwareVersion.startsWith("M007")) {
                    accessoryType = AccessoryType.MIURA_M007;
                } else if (hardwareVersion.startsWith("M006")) {
                    accessoryType = AccessoryType.MIURA_SHUTTLE;
                }
            }

            TwoValueHolder holder = new TwoValueHolder<>(serialNumber, accessoryType);
            // Unlike the other operations, resultListener is called without a null check and must be
            // set.
            resultListener.onOperationSuccess(this, holder);
        }
    }

}
