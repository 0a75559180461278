package io.mpos.accessories;

/**
 * Enum which lists all available accessory update components.
 */
public enum AccessoryUpdateRequirementComponent {

    /**
     * software of the accessory is outdated and needs to be updated
     */
    SOFTWARE,

    /**
     * configuration of the accessory is outdated and needs to be updated
     */
    CONFIGURATION,

    /**
     * security settings of the accessory are outdated and need to be updated
     */
    SECURITY,

    /**
     * firmware of the accessory is outdated and needs to be updated
     */
    FIRMWARE

}
