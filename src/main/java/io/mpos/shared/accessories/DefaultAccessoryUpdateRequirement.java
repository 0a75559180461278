/*
 * Tracks an update status and the set of components that need updating. Callers build the set up
 * with addRequiredComponent and removeRequiredComponent and query it with affects. The set may be
 * null until the first add, and every method treats a null set as empty except the getter, which
 * returns it as is.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;

import java.util.EnumSet;

/**
 * Update status of an accessory, filled in step by step by the update checks.
 */
public class DefaultAccessoryUpdateRequirement implements AccessoryUpdateRequirement {

    private AccessoryUpdateRequirementStatus mStatus;
    /**
     * The set passed to the constructor is kept, not copied, so adds and removes here also change
     * the caller's set.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> mComponents;

    public DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus status, EnumSet<AccessoryUpdateRequirementComponent> components) {
        mStatus = status;
        mComponents = components;
    }

    @Override
    public AccessoryUpdateRequirementStatus getUpdateRequirementStatus() {
        return mStatus;
    }

    public void setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus status) {
        mStatus = status;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        return mComponents;
    }

    public void addRequiredComponent(AccessoryUpdateRequirementComponent component) {
        // The set is created lazily so that a requirement built with a null set can still collect
        // components. Adding a component that is already present changes nothing.
        if (mComponents == null) {
            mComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        }
        mComponents.add(component);
    }

    public void removeRequiredComponent(AccessoryUpdateRequirementComponent component) {
        if (mComponents != null) {
            mComponents.remove(component);
        }
    }

    /**
     * @return whether the component is among the required components
     */
    public boolean affects(AccessoryUpdateRequirementComponent component) {
        return mComponents != null && mComponents.contains(component);
    }

    @Override
    public String toString() {
        return "DefaultAccessoryUpdateRequirement{status=" + mStatus + ", components=" + mComponents + "}";
    }
}
