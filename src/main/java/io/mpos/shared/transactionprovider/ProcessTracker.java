/*
 * Records which kinds of processes are running, using atomic fields that can be read and written
 * from several threads. Card, accessory and batch submission work each have an on/off flag, while
 * non-card work uses a counter because several such processes may run together. isOngoing combines
 * all four, and reset clears them all.
 */
package io.mpos.shared.transactionprovider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessTracker {

    private AtomicBoolean cardProcessOngoing = new AtomicBoolean(false);
    private AtomicBoolean accessoryProcessOngoing = new AtomicBoolean(false);
    /**
     * Not clamped: a decrement without a matching increment drives it below zero, which the checks
     * treat as idle. Example: two increments and one decrement give 1, so still ongoing.
     */
    private AtomicInteger nonCardProcessOngoingCount = new AtomicInteger(0);

    private AtomicBoolean batchSubmissionProcessOngoing = new AtomicBoolean(false);

    public void decrementNonCardProcessOngoing() {
        nonCardProcessOngoingCount.decrementAndGet();
    }

    public void incrementNonCardProcessOngoing() {
        nonCardProcessOngoingCount.incrementAndGet();
    }

    public boolean isAccessoryProcessOngoing() {
        return accessoryProcessOngoing.get();
    }

    public boolean isBatchSubmissionProcessOngoing() {
        return batchSubmissionProcessOngoing.get();
    }

    public boolean isCardProcessOngoing() {
        return cardProcessOngoing.get();
    }

    public boolean isNonCardProcessOngoing() {
        return nonCardProcessOngoingCount.get() > 0;
    }

    public boolean isOngoing() {
        // Each field is read separately, so the result is not one atomic snapshot of all four.
        return cardProcessOngoing.get() || accessoryProcessOngoing.get() || nonCardProcessOngoingCount.get() > 0 || batchSubmissionProcessOngoing.get();
    }

    public void reset() {
        cardProcessOngoing.set(false);
        accessoryProcessOngoing.set(false);
        nonCardProcessOngoingCount.set(0);
        batchSubmissionProcessOngoing.set(false);
    }
    public void setAccessoryProcessOngoing(boolean value) {
        accessoryProcessOngoing.set(value);
    }

    public void setBatchSubmissionProcessOngoing(boolean value) {
        batchSubmissionProcessOngoing.set(value);
    }

    public void setCardProcessOngoing(boolean value) {
        cardProcessOngoing.set(value);
    }
}
