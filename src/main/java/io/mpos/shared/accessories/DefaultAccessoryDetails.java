/*
 * Holds accessory identification values and lets details from several reads be combined. The copy
 * constructor takes all values of another AccessoryDetails, while mergeWithAccessoryDetails
 * overlays only the values the other instance actually has. String fields start as null and the
 * accessory type starts as UNKNOWN, and the merge treats null and UNKNOWN as 'not known yet'.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;

/**
 * Identification data of an accessory as read from the device: serial number, OS and software
 * version and the type name the device reports.
 */
public class DefaultAccessoryDetails implements AccessoryDetails {

    private String mSerialNumber;
    private String mOsVersion;
    private String mSoftwareVersion;
    private String mType;
    /**
     * This is the only field with a non-null default. The four-string constructor leaves it
     * UNKNOWN, so the type has to be set or merged in afterwards.
     */
    private AccessoryType mAccessoryType = AccessoryType.UNKNOWN;

    public DefaultAccessoryDetails(String serialNumber, String osVersion, String softwareVersion, String type) {
        mSerialNumber = serialNumber;
        mOsVersion = osVersion;
        mSoftwareVersion = softwareVersion;
        mType = type;
    }

    /**
     * Copies the given details; null gives empty details.
     */
    public DefaultAccessoryDetails(AccessoryDetails details) {
        // With null details every string stays null and the accessory type stays UNKNOWN.
        if (details != null) {
            mSerialNumber = details.getSerialNumber();
            mOsVersion = details.getOsVersion();
            mSoftwareVersion = details.getSoftwareVersion();
            mType = details.getType();
            mAccessoryType = details.getAccessoryType();
        }
    }

    /**
     * Takes over every value the other details have set.
     */
    public void mergeWithAccessoryDetails(DefaultAccessoryDetails other) {
        // The other details must not be null, because they are read without a check. Each null
        // value keeps this object's value: this serial 'A1' merged with other serial null and OS
        // '2' ends as serial 'A1' and OS '2'.
        if (other.getSerialNumber() != null) {
            mSerialNumber = other.getSerialNumber();
        }
        if (other.getOsVersion() != null) {
            mOsVersion = other.getOsVersion();
        }
        if (other.getSoftwareVersion() != null) {
            mSoftwareVersion = other.getSoftwareVersion();
        }
        if (other.getType() != null) {
            mType = other.getType();
        }
        // A null or UNKNOWN type never overwrites the current type. A non-null string always
        // overwrites, even an empty one.
        if (other.getAccessoryType() != null && other.getAccessoryType() != AccessoryType.UNKNOWN) {
            mAccessoryType = other.getAccessoryType();
        }
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    @Override
    public AccessoryType getAccessoryType() {
        return mAccessoryType;
    }

    public void setAccessoryType(AccessoryType accessoryType) {
        mAccessoryType = accessoryType;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getOsVersion() {
        return mOsVersion;
    }

    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryDetails{serialNumber='" + mSerialNumber + "', osVersion='" + mOsVersion
                + "', softwareVersion='" + mSoftwareVersion + "', type='" + mType + "', accessoryType=" + mAccessoryType + "}";
    }
}
