package io.mpos.platform;

/**
 * A sink for the log output of the SDK. It is opened when added to the log and closed when removed.
 */
public interface MposLogger {

    /**
     * Called when the logger is added to the log, so set up output here.
     */
    void open();

    void close();

    /**
     * @param priority the log level
     * @param tag the tag of the message
     * @param message the message
     * @param exception the exception to log with the message, may be null
     */
    void log(int priority, String tag, String message, Exception exception);
}
