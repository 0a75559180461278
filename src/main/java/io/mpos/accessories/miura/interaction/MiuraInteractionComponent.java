/*
 * Runs interaction requests on the Miura accessory one at a time by wrapping each in an
 * InteractionTask and starting it. Every request method first checks isBusy. If the previous task
 * is still running, it fails the new listener with ACCESSORY_BUSY and leaves the running task
 * alone. Otherwise it replaces the stored task with a new one and starts it. isBusy and abort both
 * delegate to whichever task was created last, so abort still reaches that task after it has
 * finished.
 */
package io.mpos.accessories.miura.interaction;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;

public final class MiuraInteractionComponent implements InteractionComponent {
    private MiuraPaymentAccessory accessory;
    /**
     * The last task started; null until the first request and never cleared afterwards.
     */
    private InteractionTask task;

    public MiuraInteractionComponent(MiuraPaymentAccessory miuraPaymentAccessory) {
        this.accessory = miuraPaymentAccessory;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }

    @Override
    public final boolean isBusy() {
        // False before any request; after that it reflects only the latest task's own busy state.
        return this.task != null && this.task.isBusy();
    }

    @Override
    public final void abort() {
        if (this.task != null) {
            this.task.abort();
        }
    }

    @Override
    public final void askForCardDataWithParameters(AskForCardDataParameters parameters, AskForCardDataListener listener) {
        // The busy check reads the old task before it is replaced, so a rejected request leaves
        // the running task and its listener in place.
        if (isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
            return;
        }
        // Stored before start, so a callback fired during start already sees the new task as the
        // current one.
        this.task = new AskForCardDataComponent(this.accessory, parameters, listener);
        this.task.start();
    }

    @Override
    public final void askForConfirmation(AskForConfirmationInteractionParameters parameters, AskForConfirmationListener listener) {
        if (isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
            return;
        }
        this.task = new AskForConfirmationComponent(this.accessory, parameters, listener);
        this.task.start();
    }

    @Override
    public final void askForNumber(AskForNumberInteractionParameters parameters, AskForNumberListener listener) {
        if (isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
            return;
        }
        this.task = new AskForNumberComponent(this.accessory, parameters, listener);
        this.task.start();
    }

    @Override
    public final void displayIdleScreen(GenericInteractionComponentListener listener) {
        if (isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
            return;
        }
        this.task = new DisplayIdleScreenComponent(this.accessory, listener);
        this.task.start();
    }

    @Override
    public final void displayText(String[] text, GenericInteractionComponentListener listener) {
        if (isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
            return;
        }
        this.task = new DisplayTextComponent(this.accessory, text, listener);
        this.task.start();
    }
}
