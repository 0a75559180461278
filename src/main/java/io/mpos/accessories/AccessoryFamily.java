/*
 * Groups accessory models into hardware families and answers per-family capability questions by
 * switching on the constant itself.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

/**
 * Accessory families.
 */
public enum AccessoryFamily {

    UNKNOWN,

    MIURA_MPI,

    VERIFONE_E105,

    VERIFONE_VIPA,

    BBPOS_CHIPPER,

    BBPOS_WISEPAD,

    SEWOO,

    MOCK;

    /**
     * Only PRINTER and TIPPING are checked. Any other type, such as CARD or null, returns false
     * for every family, MOCK included. Example: TIPPING on SEWOO returns false.
     */
    public boolean supportsComponent(AccessoryComponentType type) {
        if (type == AccessoryComponentType.PRINTER) {
            switch (this) {
                case SEWOO:
                case MOCK:
                    return true;
                default:
                    return false;
            }
        } else if (type == AccessoryComponentType.TIPPING) {
            switch (this) {
                case MIURA_MPI:
                case MOCK:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * UNKNOWN and SEWOO are the only families that return false.
     */
    public boolean supportsTransactions() {
        switch (this) {
            case MIURA_MPI:
            case VERIFONE_E105:
            case VERIFONE_VIPA:
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
            case MOCK:
                return true;
            default:
                return false;
        }
    }
}
