package io.mpos.accessories.components.card;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;

/**
 * The component of an accessory that reads cards.
 */
public interface CardComponent extends AccessoryComponent {

    /**
     * The result arrives through the listener, not as a return value.
     */
    void readCard(ReadCardParameters parameters, ReadCardListener listener);
}
