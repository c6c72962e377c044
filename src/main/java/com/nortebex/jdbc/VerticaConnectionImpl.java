/*
 * Wraps a VConnection so JDBC-layer classes such as VerticaCopyStream can take it;
 * getInternalConnection returns the very object passed to the constructor.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;

/**
 * A VerticaConnection over a connected VConnection.
 */
public class VerticaConnectionImpl implements VerticaConnection
{
    private final VConnection m_connection;

    public VerticaConnectionImpl(VConnection connection)
    {
        m_connection = connection;
    }

    public VConnection getInternalConnection()
    {
        return m_connection;
    }
}
