/*
 * Every public level method ends in write. write drops the line while logging is disabled, adds
 * the stack trace of a throwable, and prints the line to the system log. It also hands the line to
 * the FileLogger when writing is enabled and one exists. setApplicationInfo creates that
 * FileLogger, so lines logged before it reach only the system log. The two flags are volatile, so
 * a switch made on one thread is seen by logging threads without locking.
 */
package com.belrito.android.logging;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/** Application logging: lines go to android.util.Log and, while writing is enabled, to the log files of FileLogger. */
public final class Logger {

    private static volatile boolean loggingEnabled = true;
    /**
     * Off until enableWriting is called.
     */
    private static volatile boolean writingEnabled;
    /**
     * Set, read and flushed under the class lock; write reads it without the lock.
     */
    private static FileLogger fileLogger;

    private Logger() {
    }

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    /** Creates the file logger; hashes is written to the header of each log file. */
    public static synchronized void setApplicationInfo(String appName, String versionName, String hashes) {
        fileLogger = new FileLogger(appName, versionName, hashes);
    }

    public static synchronized File getLogsDirectory() {
        // Before setApplicationInfo there is no log directory, so external storage is returned
        // instead.
        return fileLogger != null ? fileLogger.getLogDirectory() : Environment.getExternalStorageDirectory();
    }

    public static synchronized void flush() {
        if (fileLogger != null) {
            // Does nothing before setApplicationInfo.
            fileLogger.flushAndWait();
        }
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    public static void enableWriting() {
        writingEnabled = true;
    }

    public static void disableWriting() {
        writingEnabled = false;
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    /**
     * Like debug, the methods from here to logExit all write at debug level.
     */
    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logDebug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void logStart(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logEnd(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void enter(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void exit(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logEntry(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logExit(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void logWarning(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    /**
     * The error variants e, error, logError and logException all write at error level; those that
     * take a throwable add its stack trace.
     */
    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        if (!loggingEnabled) {
            return;
        }
        if (t != null) {
            // The trace becomes part of the message, so both the system log and the file get it.
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, msg);

        // Copied once so the null check and the call see the same logger, even if
        // setApplicationInfo replaces it meanwhile.
        FileLogger logger = fileLogger;
        if (writingEnabled && logger != null) {
            // The level picks its letter by its offset from VERBOSE: WARN, three above it, gives
            // 'W', so a line reads like "W/Tag: text".
            logger.log("VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg);
        }
    }
}
