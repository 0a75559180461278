package io.mpos.accessories;

import java.util.EnumSet;

/*
 * This interface holds the current update status of an accessory.
 */
public interface AccessoryUpdateRequirement {

    /**
     * Returns the current update status.
     * @return  - the current overall update status of the accessory
     */
    AccessoryUpdateRequirementStatus getUpdateRequirementStatus();

    /**
     * Returns the components of the accessory which need an update.
     * @return  - an EnumSet holding the names of the components to update
     */
    EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();

}
