package io.mpos.accessories.miura.modules;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

import java.util.TimerTask;

/**
 * Timer task that shows the idle screen on the display module.
 */
final class IdleScreenTask extends TimerTask {

    /**
     * The display module is held for the whole life of the task, and each run asks it again to
     * show the idle screen.
     */
    private MiuraDisplayModule display;

    IdleScreenTask(MiuraDisplayModule display) {
        this.display = display;
    }

    @Override
    public void run() {
        // Both outcomes are ignored, so a failed idle-screen refresh is not reported and leaves
        // the timer unaffected.
        display.displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void failure(Accessory accessory, MposError error) {
                // do nothing
            }

            @Override
            public void success(Accessory accessory) {
                // do nothing
            }
        });
    }
}
