/*
 * Static logging front end that every log call passes through doLog. doLog drops messages below
 * LOG_LEVEL, clamps the level to TRACE..ERROR and replaces null or empty tags and messages with
 * markers. At or above the logcat threshold it sends the message to every registered MposLogger,
 * splitting long messages into 4000-char chunks. It then wraps the message in a LogMessage for the
 * registered callbacks. Loggers are kept by name, opened when added and closed when removed or
 * cleared. The d and t calls emit only after init set the debug flag.
 */
package io.mpos.shared.helper;

import io.mpos.errors.MposError;
import io.mpos.platform.MposLogger;
import io.mpos.specs.helper.EnDecodeHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Log {

    /**
     * Snapshot of one log call handed to callbacks; its formatted text is built on first toString
     * and then cached.
     */
    public static class LogMessage {

        private final int MAX_LENGTH_TAG = 15;
        /**
         * %15s right-justifies the tag to 15 columns, so WARN, "Net", "x" formats as "W/" plus 12
         * spaces plus "Net: x".
         */
        private final String FORMAT_STRING = "%c/%15s: %s";
        private final String mTag, mMsg;
        private final int mLevel;
        private final Exception mException;

        /**
         * Not guarded by a lock; two threads racing here compute the same string, so the cache
         * stays consistent.
         */
        private String mCachedString = null;

        private LogMessage(String tag, String msg, int level, Exception e) {
            mTag = tag;
            mMsg = msg;
            mLevel = level;
            mException = e;
        }

        public Exception getException()
        {
            return mException;
        }

        public String getExceptionStackTraceAsString()
        {
            if(mException == null)
                return "";

            StringWriter sw = new StringWriter();
            mException.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }

        public int getLevel() {
            return mLevel;
        }

        public String getMsg() {
            return mMsg;
        }

        public String getTag() {
            return mTag;
        }

        @Override
        public String toString() {
            if (mCachedString == null) {
                // Levels other than the five named ones print a space; doLog clamps levels, so
                // messages it creates always get a letter.
                int levelChar = (int) ' ';
                switch (mLevel) {
                    case TRACE:
                        levelChar = (int) 'T';
                        break;
                    case DEBUG:
                        levelChar = (int) 'D';
                        break;
                    case INFO:
                        levelChar = (int) 'I';
                        break;
                    case WARN:
                        levelChar = (int) 'W';
                        break;
                    case ERROR:
                        levelChar = (int) 'E';
                        break;
                    default:
                        break;
                }

                // Longer tags are cut to their first 15 chars, so "AssetsHandlerXYZ" prints as
                // "AssetsHandlerXY".
                if (mTag.length() > MAX_LENGTH_TAG) {
                    mCachedString = String.format(FORMAT_STRING,
                            (char) levelChar,
                            mTag.substring(0, MAX_LENGTH_TAG),
                            mMsg
                    );
                } else {
                    mCachedString = String.format(FORMAT_STRING, (char) levelChar, mTag, mMsg);
                }
            }

            return mCachedString;

        }
    }

    public static final int TRACE   = 2;
    public static final int DEBUG   = 3;
    public static final int INFO    = 4;
    public static final int WARN    = 5;
    public static final int ERROR   = 6;
    /**
     * doLog filters before clamping, so setLogLevel(NEVER) drops every message, even ERROR.
     */
    public static final int NEVER   = 7;

    /**
     * Lists only the five emitting levels; NEVER is left out.
     */
    public static final int[] ALL_LEVELS = {TRACE, DEBUG, INFO, WARN, ERROR};

    private static final int LOGCAT_LINE_MAX_LENGTH = 4000;

    /**
     * Backed by a ConcurrentHashMap, so registering or removing during informCallbacks does not
     * throw ConcurrentModificationException.
     */
    private static Set<LogCallback> callbacks = Collections.newSetFromMap(new ConcurrentHashMap<LogCallback, Boolean>());

    private static int LOG_LEVEL = TRACE;
    /**
     * Starts equal to LOG_LEVEL, so by default everything that passes the filter also reaches the
     * loggers.
     */
    private static int LOG_THIS_AND_ABOVE_TO_LOGCAT = LOG_LEVEL;
    private static boolean DEBUG_BUILD = false;
    private static Map<String, MposLogger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * An existing logger under the key is closed through remove before the new one is opened and
     * stored; null key or logger throws.
     */
    public static void addOrReplace(String key, MposLogger logger) {
        if (key == null || logger == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        if (LOGGERS.containsKey(key)) {
            remove(key);
        }
        logger.open();
        LOGGERS.put(key, logger);
    }

    /**
     * Closes every logger before emptying the map.
     */
    public static void clear() {
        for (MposLogger l : LOGGERS.values()) {
            l.close();
        }
        LOGGERS.clear();
    }

    public static void d(String tag, String msg) {
        if (DEBUG_BUILD) {
            doLog(tag, msg, DEBUG);
        }
    }

    protected static void doLog(String tag, String msg, int logLevel) {
        doLog(tag, msg, logLevel, null);
    }

    /**
     * The LOG_LEVEL check uses the caller's level before clamping. Callbacks get each message that
     * passes it, even when it is below the logcat threshold and no logger sees it.
     */
    protected static void doLog(String tag, String msg, int logLevel, Exception e) {
        if (logLevel < LOG_LEVEL) {
            return;
        }
        if (logLevel < TRACE) {
            logLevel = TRACE;
        }
        if (logLevel > ERROR) {
            logLevel = ERROR;
        }
        if (msg == null) {
            msg = "<null>";
        }
        if (tag == null) {
            tag = "<null>";
        }
        if (msg.length() == 0) {
            msg = "<empty>";
        }
        if (tag.length() == 0) {
            tag = "<empty>";
        }
        if (logLevel >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
            // log to logcat unless the msg is > LOGCAT_LINE_MAX_LENGTH, then we split it up

            if (msg.length() > LOGCAT_LINE_MAX_LENGTH) {
                // split into chunks of LOGCAT_LINE_MAX_LENGTH length and log each chunk
                int i = 0;
                // For example, a 10000-char message gives pieces = 2, so loggers get [0,4000),
                // [4000,8000) and [8000,10000) as three separate calls.
                int pieces = msg.length() / LOGCAT_LINE_MAX_LENGTH;
                while (i <= pieces) {
                    String part = null;
                    if ((LOGCAT_LINE_MAX_LENGTH * (i + 1)) >= msg.length()) {
                        part = msg.substring(i * LOGCAT_LINE_MAX_LENGTH);
                    } else {
                        part = msg.substring(i * LOGCAT_LINE_MAX_LENGTH, LOGCAT_LINE_MAX_LENGTH * (i + 1));
                    }
                    internalLog(logLevel, tag, part, e);
                    i++;
                }
            } else {
                internalLog(logLevel, tag, msg, e);
            }
        }
        if (callbacks.isEmpty()) {
            return;
        }
        // Callbacks get the whole unsplit message, not the chunks.
        LogMessage logMessage = new LogMessage(tag, msg, logLevel, e);
        informCallbacks(logMessage);
    }

    public static void e(String tag, String msg) {
        doLog(tag, msg, ERROR);
    }

    public static void e(String tag, String msg, MposError e) {
        // The error's string form is appended directly, with no separator added.
        msg += e;
        doLog(tag, msg, ERROR);
    }

    public static void e(String tag, String msg, Exception e) {
        doLog(tag, msg, ERROR, e);
    }

    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    public static void i(String tag, String msg) {
        doLog(tag, msg, INFO);
    }

    private static void informCallbacks(LogMessage message) {
        for (LogCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }
            try {
                callback.newLogMessage(message);
            } catch (Exception e) {
                // A callback that throws here causes a warning to the loggers only, not to the
                // callbacks.
                if (WARN >= LOG_LEVEL && WARN >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
                    // The warning goes only to the loggers, and only when WARN passes both
                    // thresholds.
                    internalLog(WARN, "Log", "The registered LoggerCallback of '" + callback.getClass() + "' has thrown an exception: " + e.getLocalizedMessage(), null);
                }
            }
        }
    }

    /**
     * A null logger leaves the loggers as they are and only sets the debug flag.
     */
    public static void init(String loggerName, MposLogger logger, boolean debug) {
        if (logger != null) {
            addOrReplace(loggerName, logger);
        }
        DEBUG_BUILD = debug;
    }

    /**
     * call all instances of all loggers
     */
    private static void internalLog(int logLevel, String tag, String msg, Exception e) {
        for (MposLogger logger : LOGGERS.values()) {
            logger.log(logLevel, tag, msg, e);
        }
    }

    /**
     * Null is ignored; registering the same callback twice keeps one entry, since the store is a
     * set.
     */
    public static void registerCallback(LogCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.add(callback);
    }

    /**
     * Closes the logger that is taken out of the map.
     */
    public static void remove(String loggerName) {
        if (loggerName == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        LOGGERS.remove(loggerName).close();
    }

    public static void setLogLevel(int logLevel) {
        // Stored without a range check; any value above ERROR, such as NEVER, silences all output.
        LOG_LEVEL = logLevel;
    }

    public static void setLogToLogcatFrom(int logLevel) {
        // Levels at or above LOG_LEVEL but below this value reach only the callbacks.
        LOG_THIS_AND_ABOVE_TO_LOGCAT = logLevel;
    }

    /**
     * Print out the bytes as hex, appended to the given message, at TRACE level
     */
    public static void t(String tag, String msg, byte[] bytes)
    {
        if(!DEBUG_BUILD)
            return;

        String m;

        if (bytes == null)
        {
            m = msg + " " + "<null>";
        }
        else if (bytes.length != 0) {
            // Null and empty arrays get text markers instead of the converted bytes.
            m = msg + " " + EnDecodeHelper.fromHex(bytes);
        }
        else
        {
            m = msg + " " + "<empty byte array>";
        }

        doLog(tag, m, TRACE);
    }

    /**
     * Print out the TRACE msg
     */
    public static void t(String tag, String msg)
    {
        if(!DEBUG_BUILD)
            return;

        doLog(tag, msg, TRACE);
    }

    public static void unregisterCallback(LogCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }

    public static void w(String tag, String msg) {
        doLog(tag, msg, WARN);
    }

    public static void w(String tag, String msg, MposError e) {
        // Same as the MposError form of e, but at WARN.
        msg += e;
        doLog(tag, msg, WARN);
    }

    public static void w(String tag, String msg, Exception e) {
        doLog(tag, msg, WARN, e);
    }
}
