/*
 * Logs from any caller thread by building a message and handing it to a LogQueue whose run loop is
 * executed on one background thread. open must be called to start that loop, and close must be
 * called to end it.
 */
package io.mpos.logging;

import io.mpos.platform.MposLogger;
import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncLogger implements MposLogger {

    /**
     * Holds a single thread, so only one run of the worker can execute at a time.
     */
    private ExecutorService executor;
    private LogQueue worker;

    public AsyncLogger(LogQueue worker) {
        executor = Executors.newSingleThreadExecutor();
        this.worker = worker;
    }

    /**
     * Renders the full stack trace as text so it can travel inside the message body. A null
     * exception gives no trace text.
     */
    private String stackTraceToString(Exception e) {
        if(e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Override
    public void close() {
        // Puts the stop request into the queue before shutdown, so messages logged earlier are
        // still sent. shutdown does not interrupt the running loop, so the loop ends through the
        // queue.
        worker.stop();
        executor.shutdown();
    }

    @Override

    public void log(int priority, String tag, String message, Exception exception) {
        // The stack trace is added after a newline. With no exception, the message just ends in a
        // newline.
        LogMessageDTO logMessage = new LogMessageDTO(priority, tag, message + "\n" + stackTraceToString(exception));
        worker.enqueue(logMessage);
    }

    @Override
    public void open() {
        // Starts the worker's blocking loop on the executor thread. Nothing is sent until this is
        // called.
        executor.execute(worker);
    }
}
