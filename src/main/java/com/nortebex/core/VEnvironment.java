package com.nortebex.core;

import com.nortebex.dsi.core.interfaces.IEnvironment;
import com.nortebex.support.ILogger;
import com.nortebex.support.LogUtilities;

/**
 * The driver's environment: it creates the connections.
 */
public class VEnvironment implements IEnvironment
{
    private final ILogger m_log;

    public VEnvironment(VDriver driver)
    {
        m_log = driver.getDriverLog();
    }

    /**
     * A new connection, not yet connected.
     */
    public VConnection createConnection()
    {
        LogUtilities.logFunctionEntrance(m_log);
        return new VConnection();
    }
}
