/*
 * Sends text to a Miura terminal's display by queuing DisplayTextChainHandler operations on the
 * MiuraPaymentAccessory, and can bring back the idle screen after a delay. One Timer runs
 * IdleScreenTask, whose run calls displayIdleScreen with a null listener. idleScreenTask holds the
 * single pending task so it can be cancelled before it fires.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.DisplayTextChainHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.Timer;
import java.util.TimerTask;

public class MiuraDisplayModule extends GenericNotificationDisplayModule {

    /**
     * Created once per module and reused for every idle-screen task that is scheduled.
     */
    private Timer timer;
    private TimerTask idleScreenTask;

    public MiuraDisplayModule(PaymentAccessory accessory) {
        super(accessory);
        this.timer = new Timer();
        setLineWidth(21);
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        // Cancelling a task that has already run has no effect, and clearing the field turns
        // repeated calls into no-ops.
        if (idleScreenTask != null) {
            idleScreenTask.cancel();
            idleScreenTask = null;
        }
    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {

		// The lines come from the accessory, not the caller; listener is null when this is reached
		// from IdleScreenTask.
		String[] displayText = mAccessory.getIdleScreenText();

        DisplayTextChainHandler displayTextOperation = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, displayText, new MiuraIdleScreenListener(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextOperation);
    }

    @Override
    public void displayIdleScreenAfterTimeout() {
        // A TimerTask cannot be scheduled twice, so any pending task is cancelled and a fresh one
        // is built, leaving at most one pending.
        cancelDisplayIdleScreenAfterTimeout();
        this.idleScreenTask = new IdleScreenTask(this);
        // Timer delays are in milliseconds, so the idle screen appears 5000 ms (five seconds)
        // after the most recent call.
        this.timer.schedule(idleScreenTask, 5000);
    }

    @Override
    public void displayPinUpdate(PinInformation pinInformation, String[] text, DisplayPinUpdateListener listener) {

    }

    @Override
    public void displayText(String[] text, final GenericOperationSuccessFailureListener listener) {
        DisplayTextChainHandler displayTextOperation = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, text, new MiuraDisplayTextListener(this, listener, text));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextOperation);
    }

}
