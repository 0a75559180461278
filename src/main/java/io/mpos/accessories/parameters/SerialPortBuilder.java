/*
 * Collects settings for a serial-port accessory, a primary port name given up front and an
 * optional secondary one, and builds AccessoryParameters tagged SERIAL_PORT. It is obtained from
 * AccessoryParameters.Builder.serialPort(name), and its setters chain before build().
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class SerialPortBuilder {
    AccessoryFamily accessoryFamily;
    String serialPortName;
    String secondaryPortName;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private SerialPortBuilder() {}

    /**
     * The port name is not checked, so a null name passes through to getSerialPortName().
     */
    SerialPortBuilder(AccessoryFamily accessoryFamily, String serialPortName) {
        this.accessoryFamily = accessoryFamily;
        this.serialPortName = serialPortName;
    }

    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }

    public SerialPortBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }
    public SerialPortBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public SerialPortBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Stays null unless this is called; the value ends up in getSerialPortSecondaryName().
     */
    public SerialPortBuilder secondaryPort(String secondaryPortName) {
        this.secondaryPortName = secondaryPortName;
        return this;
    }
}
