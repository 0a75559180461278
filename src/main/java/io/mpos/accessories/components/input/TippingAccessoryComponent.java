package io.mpos.accessories.components.input;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;

/**
 * The component of an accessory that asks the customer for a tip.
 */
public interface TippingAccessoryComponent extends AccessoryComponent {

    /**
     * The parameters decide whether the tip or the new total is asked for.
     */
    void askForTip(AskForTipParameters parameters, AskForTipListener2 listener);
}
