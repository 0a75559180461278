/*
 * A Runnable log queue that takes messages through enqueue and can be told to stop.
 */
package io.mpos.logging;

import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

public interface LogQueue extends Runnable {

    void stop();

    void enqueue(LogMessageDTO message);
}
