package com.dorvito.screen.recorder.media.log;

/**
 * Receives the log output dispatched by {@link Logger}.
 */
public interface LogSink {
    /**
     * General log method.
     * @param tag Tag for source of log.
     * @param msg The message you would like logged.
     * @param level The log level.
     */
    void log(String tag, String msg, String level);

    /**
     * Error logging method.
     * @param tag Tag for source of log.
     * @param throwable An exception to log
     */
    void logError(String tag, Throwable throwable);

    /**
     * Error logging without a tag.
     * @param throwable An exception to log
     */
    void logError(Throwable throwable);
}
