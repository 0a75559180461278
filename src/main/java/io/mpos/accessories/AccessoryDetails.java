/*
 * Exposes an accessory's serial number, model and software versions.
 */
package io.mpos.accessories;

public interface AccessoryDetails {

    String getSerialNumber();

    AccessoryType getAccessoryType();

    String getType();

    String getOsVersion();

    String getSoftwareVersion();
}
