/*
 * Decides whether a Bluetooth device passes a set of required filters, and ranks the devices that
 * pass by preference. matchesFilters is a strict yes/no check against required classes and name or
 * address prefixes. score adds points for softer preferences taken from the same filters object.
 * setLastAddress must be called before score for the last-used-device bonus to apply;
 * BluetoothHelper.sortDevices does this before sorting.
 */
package io.mpos.comlinks.bluetooth.discovery;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.helper.Log;

import java.util.UUID;

public class BluetoothDeviceFilter {

    /**
     * Supplies both the required criteria for matchesFilters and the preferences for score.
     */
    private BluetoothAccessoryOptionsFilters filters;
    /**
     * Stays null until setLastAddress is called, and while null no device gets the last-address
     * bonus.
     */
    private String lastAddress;

    @SuppressLint("NewApi")
    private boolean hasServiceUuid(BluetoothDevice device, UUID uuid) {
        // getUuids needs API level 15, so older platforms never earn the UUID point.
        if (Build.VERSION.SDK_INT >= 15) {
            return containsUuid(device.getUuids(), uuid);
        }
        return false;
    }

    public BluetoothDeviceFilter(BluetoothAccessoryOptionsFilters filters) {
        this.filters = filters;
    }

    /**
     * Both sides are lower-cased, so the prefix "5c:f3" matches an address starting "5C:F3".
     */
    private boolean startsWithIgnoreCase(String source, String substring) {
        return source.toLowerCase().startsWith(substring.toLowerCase());
    }


    // A device that reports no UUIDs is treated as matching
    private boolean containsUuid(ParcelUuid[] uuids, UUID uuid) {
        if (uuids == null) {
            return true;
        }
        // A listed serial-port UUID also counts as a match, so for such devices the result does
        // not depend on the requested uuid.
        for (ParcelUuid parcelUuid : uuids) {
            if (parcelUuid.getUuid().equals(uuid)) {
                return true;
            }
            if (parcelUuid.getUuid().equals(BluetoothHelper.SERIAL_PORT_UUID)) {
                return true;
            }
        }
        return false;
    }

    public void setLastAddress(String lastBondedAddress) {
        this.lastAddress = lastBondedAddress;
    }

    public boolean matchesFilters(BluetoothDevice device) {

        if (filters.getRequiredDeviceClasses() != null
                && !filters.getRequiredDeviceClasses().contains(device.getBluetoothClass().getDeviceClass())) {
            return false;
        }

        if (filters.getRequiredAddressPrefix() != null && !startsWithIgnoreCase(device.getAddress(), filters.getRequiredAddressPrefix())) {
            return false;
        }

        // A device that reports no name fails whenever a name prefix is required.
        if (filters.getRequiredNamePrefix() != null
                && (device.getName() == null || !startsWithIgnoreCase(device.getName(), filters.getRequiredNamePrefix()))) {
            return false;
        }

        return true;

    }

    public int score(BluetoothDevice device) {

        // The higher the scoring, the higher the priority

        int accumulator = 0;

        // An exception ends scoring early but keeps the points already added. For example, a
        // last-used device whose class lookup throws keeps 5 or 6 instead of failing.
        try {

            if (device.getAddress().equals(lastAddress)) {
                // Always prefer the last device that was connected
                accumulator += 5;
            }

            // Having the IAP UUID is better
            if (hasServiceUuid(device, BluetoothAccessoryOptionsFilters.IAP_BLUETOOTH_UUID)) {
                accumulator += 1;
            }

            // Devices without the excluded services are preferred
            if (!device.getBluetoothClass().hasService(filters.getPreferredExcludedServices())) {
                accumulator += 1;
            }


            for (String namePrefix : filters.getPreferredNamePrefixes()) {
                if (device.getName() != null && startsWithIgnoreCase(device.getName(), namePrefix)) {
                    accumulator += 1;
                }
            }

            for (String addressPrefix : filters.getPreferredAddressPrefixes()) {
                if (startsWithIgnoreCase(device.getAddress(), addressPrefix)) {
                    accumulator += 1;
                }
            }

        } catch (Exception ex) {
            Log.e("BluetoothFilteringHelper", "exception thrown=", ex);
        }

        Log.i("BluetoothFilteringHelper", "device=" + device.toString() + " score=" + accumulator);

        return accumulator;
    }

}
