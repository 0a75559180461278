/*
 * Builds a BluetoothAccessoryOptionsFilters from accessory parameters. The address and name
 * prefixes become required filters when they are present. Only the MIURA_MPI family also gets a
 * device class whitelist, preferred address prefixes and an excluded-services mask used in
 * scoring.
 */
package io.mpos.comlinks.bluetooth.filters;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import java.util.HashSet;
import java.util.Set;

public class BluetoothFilterFactory {
    public static BluetoothAccessoryOptionsFilters createFilters(AccessoryParameters params) {
        BluetoothAccessoryOptionsFilters options = new BluetoothAccessoryOptionsFilters();

        if (params.getBluetoothAddressPrefix() != null) {
            options.setRequiredAddressPrefix(params.getBluetoothAddressPrefix());
        }

        if (params.getBluetoothNamePrefix() != null) {
            options.setRequiredNamePrefix(params.getBluetoothNamePrefix());
        }

        if (params.getAccessoryFamily() == AccessoryFamily.MIURA_MPI) {
            configureMiuraPreferences(options);
        }

        return options;
    }

    private static void configureMiuraPreferences(BluetoothAccessoryOptionsFilters options) {

        // Devices whose class is outside this set fail matchesFilters, while the address prefixes
        // and excluded-services mask only change the score.
        Set<Integer> acceptableDevices = new HashSet<Integer>();
        acceptableDevices.add(0x518);
        acceptableDevices.add(0x100);
        options.setRequiredDeviceClasses(acceptableDevices);

        options.addPreferredAddressPrefix("20:13");
        options.addPreferredAddressPrefix("5C:F3");

        options.setPreferredExcludedServices(0xF72000);

    }
}
