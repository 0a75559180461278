/*
 * Names the kinds of component an accessory can expose for lookup.
 */
package io.mpos.accessories.components;

public enum AccessoryComponentType {
    PRINTER,
    TIPPING,
    INTERACTION,
    CARD,
    BARCODE_SCANNER
}
