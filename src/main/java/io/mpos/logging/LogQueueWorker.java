/*
 * Buffers log messages in an unbounded FIFO queue and forwards each one as JSON to a transaction
 * log connection from a single consumer thread. run opens the connection, blocks taking messages
 * until the private stop marker arrives or the thread is interrupted, and then disconnects. The
 * connection may be null, in which case messages are drained but never sent.
 */
package io.mpos.logging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.logging.gateway.TransactionLogConnection;
import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogQueueWorker implements LogQueue {

    private ObjectMapper mapper;
    private BlockingQueue<LogMessageDTO> queue;
    private TransactionLogConnection connection;
    // Sentinel put on the queue to end the worker loop
    private LogMessageDTO stopMarker;

    public LogQueueWorker(TransactionLogConnection connection){
        mapper = new ObjectMapper();
        queue = new LinkedBlockingQueue<>();
        stopMarker = new LogMessageDTO();
        this.connection = connection;
    }

    private String serialize(LogMessageDTO message) {
        try {
            return mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void connect() {
        if(connection != null){
            connection.connect();
        }
    }

    private void disconnect(){
        if(connection != null){
            connection.disconnect();
        }
    }

    private void send(LogMessageDTO message) {
        if (connection != null) {
            connection.send(serialize(message));
        }
    }

    @Override
    public void stop() {
        // The marker goes behind any messages already queued, so those are sent before the loop
        // ends.
        queue.add(stopMarker);
    }

    @Override
    public void enqueue(LogMessageDTO message) {
        // The queue has no capacity bound, so add never blocks the logging caller.
        queue.add(message);
    }

    @Override
    public void run() {
        // Connects once before draining, on the consumer thread rather than the caller's thread.
        connect();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until a message or the stop marker is available.
                LogMessageDTO message = queue.take();
                if (message != stopMarker) {
                    send(message);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the while condition ends the loop, and disconnect
                // still runs.
                Thread.currentThread().interrupt();
            }
        }
        disconnect();
    }
}
