/*
 * Mutable holder of criteria for choosing a Bluetooth accessory: required name and address
 * prefixes and device classes, plus preferred name and address prefixes and an excluded-services
 * value. It only stores these criteria and applies none of them itself. The required fields start
 * as null to mean no requirement, and the excluded-services value starts as -1 to mean unset.
 */
package io.mpos.shared.accessories;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothAccessoryOptionsFilters {

    /**
     * Public service UUID constant parsed once when the class loads.
     */
    public static final UUID IAP_BLUETOOTH_UUID = UUID
            .fromString("00000000-deca-fade-deca-deafdecacaff");

    // Preferred prefixes of candidate device addresses.
    private List<String> mPreferredAddressPrefixes;
    // Preferred prefixes of candidate device names.
    private List<String> mPreferredNamePrefixes;
    // Required prefix of the device address, or null.
    private String mRequiredAddressPrefix;
    // Preferred excluded services, -1 if unset.
    private int mPreferredExcludedServices;
    // Required Bluetooth device classes, or null.
    private Set<Integer> mRequiredDeviceClasses = null;
    // Required prefix of the device name, or null.
    private String mRequiredNamePrefix;

    /**
     * Only the two preferred lists are created here; the required prefixes and device classes stay
     * null.
     */
    public BluetoothAccessoryOptionsFilters() {
        mPreferredAddressPrefixes = new ArrayList<String>();
        mPreferredNamePrefixes = new ArrayList<String>();
        mPreferredExcludedServices = -1;
    }

    /**
     * Appends without checking for null or duplicates, so the list keeps insertion order and may
     * repeat entries.
     */
    public void addPreferredAddressPrefix(String prefix) {
        mPreferredAddressPrefixes.add(prefix);
    }

    public void addPreferredNamePrefix(String prefix) {
        mPreferredNamePrefixes.add(prefix);
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes alter these
     * filters.
     */
    public List<String> getPreferredAddressPrefixes() {
        return mPreferredAddressPrefixes;
    }

    public int getPreferredExcludedServices() {
        return mPreferredExcludedServices;
    }

    public List<String> getPreferredNamePrefixes() {
        return mPreferredNamePrefixes;
    }

    public String getRequiredAddressPrefix() {
        return mRequiredAddressPrefix;
    }

    public Set<Integer> getRequiredDeviceClasses() {
        return mRequiredDeviceClasses;
    }

    public String getRequiredNamePrefix() {
        return mRequiredNamePrefix;
    }

    public void setPreferredExcludedServices(int preferredExcludedServices) {
        mPreferredExcludedServices = preferredExcludedServices;
    }

    public void setRequiredAddressPrefix(String requiredAddressPrefix) {
        this.mRequiredAddressPrefix = requiredAddressPrefix;
    }

    /**
     * Keeps the given set by reference; passing null removes the requirement.
     */
    public void setRequiredDeviceClasses(Set<Integer> requiredDeviceClasses) {
        this.mRequiredDeviceClasses = requiredDeviceClasses;
    }

    public void setRequiredNamePrefix(String requiredNamePrefix) {
        this.mRequiredNamePrefix = requiredNamePrefix;
    }

}
