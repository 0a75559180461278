/*
 * Starts and stops repeated status polling keyed by transaction identifier.
 */
package io.mpos.processing.support;

public interface StatusPollScheduler {
    void schedulePoll(String transactionIdentifier, PollCallback callback);

    void cancelPoll(String transactionIdentifier);
}
