package com.nortebex.dsi.core.impl;

import com.nortebex.support.ILogger;
import com.nortebex.support.LogLevel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * A log that appends to the file of its name; at LogLevel.OFF, the default, it writes nothing.
 */
public class DSILogger implements ILogger
{
    private final String m_fileName;
    private LogLevel m_level = LogLevel.OFF;

    public DSILogger(String fileName)
    {
        m_fileName = fileName;
    }

    public void setLevel(LogLevel level)
    {
        m_level = level;
    }

    @Override
    public boolean isEnabled(LogLevel level)
    {
        return LogLevel.OFF != level && level.ordinal() <= m_level.ordinal();
    }

    @Override
    public synchronized void log(LogLevel level, String message)
    {
        if (!isEnabled(level))
        {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(m_fileName, true)))
        {
            out.println(LocalDateTime.now() + " " + level + " " + message);
        }
        catch (IOException e)
        {
            // A log that cannot be written must not stop the driver.
        }
    }
}
