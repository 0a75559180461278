/*
 * Restores the Miura terminal's idle screen and reports success or failure to a generic listener.
 * isBusy is true from start until either display callback fires.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.helper.Log;

public final class DisplayIdleScreenComponent implements InteractionTask {
    private MiuraPaymentAccessory accessory;
    GenericInteractionComponentListener listener;

    /**
     * Cleared before the listener is called, so the listener sees the component idle.
     */
    boolean displaying;

    public DisplayIdleScreenComponent(MiuraPaymentAccessory accessory, GenericInteractionComponentListener listener) {
        this.accessory = accessory;
        this.listener = listener;
    }

    @Override
    public final void start() {
        displaying = true;
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                displaying = false;
                listener.success();
            }

            @Override
            public final void failure(Accessory accessory, MposError error) {
                displaying = false;
                listener.failure(error);
            }
        });
    }

    @Override
    public final boolean isBusy() {
        return displaying;
    }

    @Override
    public final void abort() {
        // No cancellation is sent; abort only logs a warning, and the display request still runs
        // to its callback.
        Log.w("MiuraDisplayIdleScreenComponent", "Displaying idle screen cannot be aborted");
    }
}
