package io.mpos.accessories.components;

/**
 * Represents a component of a physical accessory.
 */
public interface AccessoryComponent {

    /**
     * Each component reports its type so callers can match it to AccessoryComponentType.
     */
    AccessoryComponentType getType();

    boolean isBusy();

    void abort();
}
