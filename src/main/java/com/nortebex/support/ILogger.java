package com.nortebex.support;

/**
 * A log that writes the messages at or above its level.
 */
public interface ILogger
{
    boolean isEnabled(LogLevel level);

    void log(LogLevel level, String message);
}
