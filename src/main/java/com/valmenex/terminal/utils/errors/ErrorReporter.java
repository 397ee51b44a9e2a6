/*
 * Singleton whose Reporter passes each reported exception to AppLogger.error.
 */
package com.valmenex.terminal.utils.errors;

import logging.core.AppLogger;

/**
 * Reports unexpected exceptions; they go to the app log.
 */
public final class ErrorReporter {

    public interface Reporter {
        void report(Exception e);
    }

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    /**
     * A method reference, so report(e) calls AppLogger.error(e); the reporter cannot be replaced.
     */
    private final Reporter mReporter = AppLogger::error;

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public Reporter getReporter() {
        return mReporter;
    }
}
