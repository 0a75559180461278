package io.mpos.accessories;

/**
 * Whether an update blocks using the accessory.
 */
public enum AccessoryUpdateRequirementStatus {

    /**
     * there is no update available for the connected accessory
     */
    NO_UPDATE_AVAILABLE,

    /**
     * an update is available for the connected accessory and needs to be updated before it can be used
     */
    UPDATE_AVAILABLE_AND_REQUIRED,

    /**
     * an update is available but may be ignored for now
     */
    UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD;

}
