package io.mpos.accessories.miura.modules;

import java.util.TimerTask;

/**
 * Runs once on the module's Timer thread after the delay. It is cancelled through
 * cancelDisplayIdleScreenAfterTimeout.
 */
final class IdleScreenTask extends TimerTask {

    /**
     * The display module is held for the whole life of the task, and each run asks it again to
     * show the idle screen.
     */
    private MiuraDisplayModule display;

    IdleScreenTask(MiuraDisplayModule toDisplay) {
        this.display = toDisplay;
    }

    @Override
    public void run() {
        // shows the idle screen once the timeout has passed, nobody waits for the result
        display.displayIdleScreen(null);
    }

}
