/*
 * Shows lines of text on the Miura accessory's display as one interaction task and reports the
 * outcome to a listener. start hands the text to the accessory's display module. The module's
 * success or failure callback clears the displaying flag and then forwards the result. isBusy
 * reads that flag, so it is true only between start and that callback. abort cannot stop the
 * display and only logs a warning.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

public final class DisplayTextComponent implements InteractionTask {
    private final MiuraPaymentAccessory accessory;
    boolean displaying;
    private String[] text;
    GenericInteractionComponentListener listener;

    public DisplayTextComponent(MiuraPaymentAccessory accessory, String[] text, GenericInteractionComponentListener listener) {
        this.accessory = accessory;
        this.text = text;
        this.listener = listener;
    }

    @Override
    public final boolean isBusy() {
        return this.displaying;
    }

    @Override
    public final void start() {
        // Null text fails at once without setting displaying, so the task never reports busy in
        // that case.
        if (this.text == null) {
            this.listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The text cannot be null"));
            return;
        }
        // Set before the display call so a caller checking isBusy while the module works sees
        // true. Both callbacks clear it before notifying, so the listener can start another task
        // from inside its callback.
        this.displaying = true;
        this.accessory.getDisplayModule().displayText(this.text, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(Object sender, Object details) {
                DisplayTextComponent.this.displaying = false;
                if (DisplayTextComponent.this.listener != null) {
                    DisplayTextComponent.this.listener.success();
                }
            }

            @Override
            public final void onOperationFailure(Object sender, MposError error) {
                DisplayTextComponent.this.displaying = false;
                if (DisplayTextComponent.this.listener != null) {
                    DisplayTextComponent.this.listener.failure(error);
                }
            }
        });
    }

    @Override
    public final void abort() {
        Log.w("MiuraDisplayTextSubComponent", "Displaying text cannot be aborted");
    }
}
