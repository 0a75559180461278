/*
 * A LogCallback that keeps the latest messages at or above its own threshold in a bounded list,
 * dropping the oldest first, and joins them into newline-separated text on request.
 */
package io.mpos.shared.helper;

import java.util.LinkedList;

public class LogCollector implements LogCallback {

    public static final int DEFAULT_MAX_LOG_SIZE = 100;

    private int mMaxLogSize;
    private int mLogThreshold;

    private LinkedList<Log.LogMessage> mLogMessages = new LinkedList<>();

    public LogCollector(int maxSize, int logLevelThreshold) {

        // A size of zero or below falls back to DEFAULT_MAX_LOG_SIZE (100).
        mMaxLogSize = maxSize <= 0 ? DEFAULT_MAX_LOG_SIZE : maxSize;

        mLogThreshold = logLevelThreshold;
    }

    public LinkedList<Log.LogMessage> getLogMessages() {
        // Returns the live list itself, not a copy.
        return mLogMessages;
    }

    public synchronized String getPrintableLogFile() {
        // Polling works on the clone, so rendering leaves the stored messages in place.
        LinkedList<Log.LogMessage> messagesWithoutLocks = (LinkedList<Log.LogMessage>)mLogMessages.clone();
        StringBuilder fileVal = new StringBuilder();
        int size = messagesWithoutLocks.size();
        for(int i = 0; i < size; ++i) {
            if (i > 0) {
                fileVal.append('\n');
            }

            Log.LogMessage logMessage = messagesWithoutLocks.pollFirst();
            String line = logMessage.toString();
            fileVal.append(line);
        }

        return fileVal.toString();
    }

    @Override
    public synchronized void newLogMessage(Log.LogMessage logMessage) {
        if(logMessage.getLevel() < mLogThreshold)
            return;

        mLogMessages.add(logMessage);

        // With the default size, adding the 101st message drops the oldest, so at most 100 are
        // kept.
        if (mLogMessages.size() > mMaxLogSize) {
            mLogMessages.removeFirst();
        }
    }
}
