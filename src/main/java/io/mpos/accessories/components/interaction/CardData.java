package io.mpos.accessories.components.interaction;

/**
 * Card data the customer entered on the accessory.
 */
public interface CardData {
}
