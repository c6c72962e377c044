/*
 * Static logging helpers over an ILogger. Each one writes only when the logger is not null and is
 * enabled for the level, so callers may pass a null logger.
 */
package com.nortebex.support;

import com.nortebex.support.exceptions.ErrorException;

import java.util.Arrays;

/**
 * Static helpers that write to an ILogger when it is enabled for the level.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs the calling method's name and its arguments at TRACE level.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (null != log && log.isEnabled(LogLevel.TRACE))
        {
            // Index 0 of the stack trace is logFunctionEntrance itself, so index 1 is the method
            // that called it; a call from Foo.bar with arguments 1 and "x" logs the class name,
            // ".bar" and "[1, x]".
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            log.log(LogLevel.TRACE, caller.getClassName() + "." + caller.getMethodName()
                + Arrays.deepToString(args));
        }
    }

    public static void logDebug(ErrorException e, ILogger log)
    {
        // getMessage loads the text from the message bundle before write checks the level.
        write(LogLevel.DEBUG, e.getMessage(), log);
    }

    public static void logError(ErrorException e, ILogger log)
    {
        write(LogLevel.ERROR, e.getMessage(), log);
    }

    public static void logInfo(String message, ILogger log)
    {
        write(LogLevel.INFO, message, log);
    }

    public static void logWarning(String message, ILogger log)
    {
        write(LogLevel.WARNING, message, log);
    }

    private static void write(LogLevel level, String message, ILogger log)
    {
        if (null != log && log.isEnabled(level))
        {
            log.log(level, message);
        }
    }
}
