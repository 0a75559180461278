/*
 * Collects settings for a Bluetooth accessory, including optional name and address prefixes, and
 * builds AccessoryParameters tagged EXTERNAL_ACCESSORY. It is obtained from
 * AccessoryParameters.Builder.bluetooth(), and its setters chain and may be called in any order
 * before build().
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class BluetoothBuilder {
    AccessoryFamily accessoryFamily;
    String bluetoothNamePrefix;
    String bluetoothAddressPrefix;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private BluetoothBuilder() {}

    BluetoothBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    /**
     * Stored as given; a prefix that is never set reaches the parameters as null.
     */
    public BluetoothBuilder addressPrefix(String bluetoothAddressPrefix) {
        this.bluetoothAddressPrefix = bluetoothAddressPrefix;
        return this;
    }

    /**
     * Throws IllegalArgumentException if the family passed to Builder was null.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }

    public BluetoothBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public BluetoothBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public BluetoothBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public BluetoothBuilder namePrefix(String bluetoothNamePrefix) {
        this.bluetoothNamePrefix = bluetoothNamePrefix;
        return this;
    }
}
