package com.nortebex.core;

import com.nortebex.dataengine.VDataEngine;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.impl.DSIStatement;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.CloseRequestMessage;
import com.nortebex.io.FlushRequestMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ProtocolStream;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.util.LRSWork;

/**
 * Owns at most one server-side named statement; an empty m_statementName means none is held.
 */
public class VStatement extends DSIStatement
{

    private VConnection m_connection;
    private ProtocolStream m_protocolStream;
    private DSILogger m_log;
    private long m_resultBufferSize;
    private String m_statementName; // Name of the statement to reuse execution plans
    private int m_maxRows;
    private boolean m_directBatchInsert;


    /**
     * Buffer size and batch-insert settings are copied from the connection once, so later changes
     * on the connection do not reach this statement.
     */
    public VStatement(VConnection parent) throws ErrorException
    {
        super(parent);
        m_connection = parent;
        m_protocolStream = m_connection.getProtocolStream();
        m_log = m_connection.getConnectionLog();
        LogUtilities.logFunctionEntrance(m_log);

        // Take the defaults from the connection
        m_resultBufferSize = m_connection.getResultBufferSize();
        m_directBatchInsert = m_connection.getDirectBatchInsert();
        m_maxRows = 0;
        // An empty name makes close() return without contacting the server.
        m_statementName = "";
    }

    /**
     * The named statement is closed before the name is cleared; clearing first would make close()
     * a no-op and leave the statement open on the server.
     */
    public void fallbackToUnnamed() throws ErrorException
    {
        close();
        m_statementName = "";
    }

    public void close() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        
        // Locks on the connection, the same monitor VDataEngine.prepareImpl holds, so protocol
        // messages from different statements never interleave on the shared stream.
        synchronized (m_connection)
        {
            if (!m_connection.isAlive() || "".equals(m_statementName))
            {
                return;
            }

            // While a large result set is being read, the stream cannot carry a Close, so the
            // close is queued and run after the LRS finishes.
            if (m_connection.inLRS())
            {
                //  If we're in an LRS complete the work after the LRS runs
                final String statementName = m_statementName;
                m_connection.enqueueLRSWork(new LRSWork() 
                {                
                    @Override
                    public void execute() throws ErrorException
                    {
                        // The name is taken when the work is queued, so clearing or
                        // replacing m_statementName in between does not change what is closed.
                        VStatement.this.closeStatementOnServer(statementName);
                    }
                    
                });
                return;
            }
            else
            {
                closeStatementOnServer(m_statementName);
            }
        }
    }

    private void closeStatementOnServer(String statementName) throws ErrorException
    {
        LogUtilities.logInfo("Closing statement " + statementName, m_log);
        
        // If we're currently in a copy then terminate it
        try
        {
            // Copy errors are logged and swallowed so the Close below is still attempted.
            m_connection.endCurrentCopy();
        }
        catch (ErrorException ex)
        {
            // Encountered an error ending our copy, we probably encountered an
            // error on the previous statement. We will log this error and continue
            // along.
            LogUtilities.logError(ex, m_log);
        }
        
        // Close the statement, if it is still valid
        try
        {
            // Close, then Flush so the server sends its pending response; readExpectedMessage then
            // blocks until CloseComplete arrives.
            m_protocolStream.sendMessage(
                        new CloseRequestMessage(statementName, false));
            m_protocolStream.sendMessage(new FlushRequestMessage());
            m_protocolStream.readExpectedMessage(MessageType.CloseComplete);
        }
        catch (ErrorException ex)
        {
            // Encountered an error closing statement. We will log this error
            // before rethrowing it.
            LogUtilities.logError(ex, m_log);
            // m_statementName is left unchanged on failure.
            throw ex;
        }
    }

    @Override
    public VDataEngine createDataEngine() throws GeneralException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return new VDataEngine(this, false);
    }

    public VConnection getConnection()
    {
        return m_connection;
    }

    public long getResultBufferSize()
    {
        return m_resultBufferSize;
    }

    public void setResultBufferSize(long resultBufferSize)
    {
        LogUtilities.logFunctionEntrance(m_log, resultBufferSize);
        m_resultBufferSize = resultBufferSize;
    }

    /**
     * Each call takes a fresh name from the connection and makes it the one close() will release.
     */
    public String makeStatementName()
    {
        m_statementName = m_connection.makeStatementName();
        return m_statementName;
    }

    public boolean getDirectBatchInsert()
    {
        return m_directBatchInsert;
    }

    public int getMaxRows()
    {
        return m_maxRows;
    }

    /**
     * Private, so m_maxRows changes only through setProperty.
     */
    private void setMaxRows(int newMaxRows)
    {
        LogUtilities.logFunctionEntrance(m_log, newMaxRows);
        m_maxRows = newMaxRows;
    }
    public void setDirectBatchInsert(boolean directBatchInsert)
    {
        LogUtilities.logFunctionEntrance(m_log, directBatchInsert);
        m_directBatchInsert = directBatchInsert;
    }
    
    @Override
    public void setProperty(int inAttribute, Variant inValue) 
                        throws BadAttrValException, ErrorException
    {           
        // Attribute 2 is the maximum row count
        if (inAttribute == 2)
        {
            try
            {
                setMaxRows(inValue.getInt());
            }
            catch (UtilsException e)
            {
                assert (false);
            }
        }
        // The base class stores every attribute, including those also mirrored into fields here.
        super.setProperty(inAttribute, inValue);
    }

}
