/*
 * Enumerates concrete accessory models, one level finer than AccessoryFamily. VERIFONE_E355 and
 * VERIFONE_E355_VIPA are separate constants.
 */
package io.mpos.accessories;

/**
 * Accessory types.
 */
public enum AccessoryType {

    UNKNOWN,

    MIURA_SHUTTLE,

    MIURA_M007,

    MIURA_M010,

    VERIFONE_E105,

    VERIFONE_E355,

    // **** Verifone VIPA ******
    VERIFONE_E315_VIPA,
    VERIFONE_E335_VIPA,
    VERIFONE_E355_VIPA,
    VERIFONE_E265_VIPA,
    VERIFONE_VX820_VIPA,
    VERIFONE_VX690_VIPA,
    VERIFONE_VX680_VIPA,
    VERIFONE_VX675_VIPA,
    // **** Verifone VIPA ******

    BBPOS_CHIPPER,

    BBPOS_WISEPAD,

    BBPOS_WISEPOS,

    SEWOO_LKP21,

    MOCK;

}
