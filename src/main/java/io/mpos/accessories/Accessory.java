/*
 * Describes a connected payment accessory. It offers read-only identity, connection, battery and
 * configuration queries, two writable settings (idle screen text and locale), and lookup of its
 * components by AccessoryComponentType.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.Locale;

public interface Accessory {

    AccessoryDetails getAccessoryDetails();

    String[] getIdleScreenText();

    void setIdleScreenText(String[] text);

    Locale getLocale();

    void setLocale(Locale locale);

    /**
     * AccessoryFamily.supportsComponent tells which families have a PRINTER or TIPPING component.
     */
    AccessoryComponent getAccessoryComponent(AccessoryComponentType type);

    AccessoryType getType();

    /**
     * Returns the family that this type belongs to.
     * {@link #getType()}
     */
    AccessoryFamily getFamily();

    AccessoryConnectionType getConnectionType();

    int getBatteryLevel();

    AccessoryConnectionState getConnectionState();

    AccessoryBatteryState getBatteryState();

    AccessoryParameters getAccessoryParameters();
}
