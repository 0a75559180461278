/*
 * Receiver for each LogMessage that passes Log's level filter.
 */
package io.mpos.shared.helper;

public interface LogCallback {

    public void newLogMessage(Log.LogMessage logMessage);
}
